/*
 * Holds an on/off flag and key, bound from ibps.oauth.encrypt through OAuthProperties.
 */
package com.lc.ibps.base.core.config;

import lombok.Data;

@Data
public class EncryptConfig {
	private boolean enabled;
	private String key;
}
