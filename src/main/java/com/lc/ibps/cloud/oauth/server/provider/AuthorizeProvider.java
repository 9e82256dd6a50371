/*
 * Trades login codes for tokens and runs a redirect flow for registered client applications.
 * apply3rd checks a client's redirect URI and stores it under a fresh state. loginStateApply3rd
 * redeems that state for a logged-in caller and appends a one-time "app:" code to the redirect.
 * getUserInfo in UserProvider later redeems that code.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import static com.lc.ibps.cloud.oauth.server.OAuthStore.check;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AuthorizeCheckVo;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.server.OAuthProperties;
import com.lc.ibps.cloud.oauth.server.OAuthStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class AuthorizeProvider implements IAuthorizeService {
	@Autowired
	private OAuthStore store;
	@Autowired
	private OAuthProperties properties;

	public APIResult<String> authorize(AuthorizeVo authorizeVo) {
		// With autoToken off, the code is validated here and exchanged only if it already maps to
		// a token; otherwise the code itself is returned. With autoToken on, this call is skipped,
		// but exchange validates the code itself.
		boolean exchange = properties.isAutoToken() || store.code(authorizeVo) instanceof TokenVo;
		return new APIResult<>(exchange ? store.exchange(authorizeVo, "").getAccess_token() : authorizeVo.getCode());
	}

	public APIResult<String> apply3rd(String referer, String clientId, String redirectUri) {
		String address = properties.getClients().get(clientId);
		check(address != null, "未知的应用");
		String pattern = "\\Q" + address + "\\E([/?#].*)?";
		check(redirectUri.matches(pattern) && referer.matches(pattern), "回调地址或来源不属于该应用");
		String state = OAuthStore.uuid();
		store.put("3rd:" + state, redirectUri, properties.getCodeExpires());
		return new APIResult<>(state);
	}

	public APIResult<String> loginStateApply3rd(AuthorizeCheckVo authorizeCheckVo) {
		// The token is checked before the state is taken, so a call with an invalid token does not
		// consume the state.
		TokenVo token = store.token(authorizeCheckVo.getAccess_token());
		String redirectUri = store.take("3rd:" + authorizeCheckVo.getState());
		check(redirectUri != null, "state无效或已使用");
		String code = OAuthStore.uuid();
		store.put("app:" + code, token.getAccount(), properties.getCodeExpires());
		return new APIResult<>(UriComponentsBuilder.fromUriString(redirectUri).queryParam("code", code).toUriString());
	}
}
