/*
 * Requires a non-blank access token and state for an authorization check.
 */
package com.lc.ibps.cloud.oauth.entity;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class AuthorizeCheckVo {
	@NotBlank
	private String access_token;
	@NotBlank
	private String state;
}
