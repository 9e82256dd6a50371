package com.lc.ibps.cloud.oauth.stub;

import org.springframework.stereotype.Component;

/** 替身：第三方登录平台（微信等），授权码即平台用户ID。 */
@Component
public class SignInPlatform {

	public String userId(String source, String code) {
		return code;
	}
}
