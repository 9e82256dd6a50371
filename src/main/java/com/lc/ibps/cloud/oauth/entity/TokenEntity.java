/*
 * Pairs an access token with its expires_in value, both set through the constructor.
 */
package com.lc.ibps.cloud.oauth.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TokenEntity {
	private String access_token;
	private long expires_in;
}
