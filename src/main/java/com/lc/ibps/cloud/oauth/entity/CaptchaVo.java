/*
 * Carries a captcha type, a token and a pointJson string, none of them validated.
 */
package com.lc.ibps.cloud.oauth.entity;

import lombok.Data;

@Data
public class CaptchaVo {
	private String captchaType;
	private String token;
	private String pointJson;
}
