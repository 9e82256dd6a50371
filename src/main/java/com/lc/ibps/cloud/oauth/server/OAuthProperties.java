/*
 * Binds the settings under ibps.oauth into one shared component, mapping for example
 * ibps.oauth.token-expires to tokenExpires, so the OAuth server's beans read one configuration.
 */
package com.lc.ibps.cloud.oauth.server;

import com.lc.ibps.base.core.config.EncryptConfig;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

@Data
@Component
@ConfigurationProperties("ibps.oauth")
public class OAuthProperties {
	private long tokenExpires;
	private long codeExpires;
	private boolean captchaOpen;
	private boolean registerOpen;
	private boolean tenantOpen;
	private boolean autoToken;
	private int maxFails;
	private List<String> allowedIps;
	private EncryptConfig encrypt;
	/**
	 * RegProvider copies this map as the base of its system-info reply and appends the register,
	 * tenant and captcha flags after it.
	 */
	private Map<String, Object> system;
	private Map<String, String> clients;
	private Map<String, String> sources;
	private List<Map<String, Object>> users;
}
