/*
 * Carries an access token together with its account, session, IP, module, tag and parent values
 * and a long expiry time.
 */
package com.lc.ibps.cloud.oauth.entity;

import lombok.Data;

@Data
public class TokenVo {
	private String access_token;
	private String account;
	private String sessionId;
	private String entradaIp;
	private String modulePrefix;
	private String tags;
	private String tag;
	private String parent;
	private long expireTime;
}
