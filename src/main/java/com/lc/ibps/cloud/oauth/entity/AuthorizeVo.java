/*
 * Carries an authorization code, the only required field, with optional session, IP, module-prefix
 * and tag values; AccessTokenVo reuses it.
 */
package com.lc.ibps.cloud.oauth.entity;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class AuthorizeVo {
	@NotBlank
	private String code;
	private String sessionId;
	private String entradaIp;
	private String modulePrefix;
	private String tags;
}
