/*
 * Requires non-blank source, code and state values for a third-party login request.
 */
package com.lc.ibps.cloud.oauth.entity;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class LoginThirdPartyVo {
	@NotBlank
	private String source;
	@NotBlank
	private String code;
	@NotBlank
	private String state;
}
