/*
 * Requires a non-blank account and password; loginType defaults to 0 and captcha may be null.
 */
package com.lc.ibps.cloud.oauth.entity;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class LoginVo {
	@NotBlank
	private String account;
	@NotBlank
	private String password;
	private int loginType;
	private String captcha;
}
