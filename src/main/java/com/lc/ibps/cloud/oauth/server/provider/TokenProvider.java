/*
 * Endpoints over issued tokens: exchanging a login code, verifying a token with optional context,
 * switching to another user and back, and listing or deleting tokens. Each call first resolves the
 * caller's token through OAuthStore.token, which rejects missing or expired tokens. Switching
 * creates a child token that records its parent token and tag, and exiting removes the child and
 * returns the parent. Results needing JSON text are serialized with the injected ObjectMapper.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import static com.lc.ibps.cloud.oauth.server.OAuthStore.check;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.SwitchVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenParamVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.server.OAuthStore;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import lombok.SneakyThrows;

@RestController
public class TokenProvider implements ITokenService {
	@Autowired
	private OAuthStore store;
	@Autowired
	private ObjectMapper mapper;

	public APIResult<TokenEntity> accessToken(AccessTokenVo accessTokenVo, String singleTag) {
		// singleTag is stored as the token's tag, which exitSwitchUser later compares.
		return new APIResult<>(store.entity(store.exchange(accessTokenVo, singleTag)));
	}

	public APIResult<String> verify(String access_token) {
		return new APIResult<>(String.valueOf(store.entity(store.token(access_token)).getExpires_in()));
	}

	/**
	 * There are three outcomes. needContext returns the cached context as JSON. Otherwise, without
	 * lightContext, it returns the remaining seconds. With lightContext, it returns a few token
	 * fields.
	 */
	public APIResult<String> verify(String access_token, boolean needContext, boolean lightContext, String tenantId) {
		TokenVo token = store.token(access_token);
		if (needContext) {
			return json(store.context(token, tenantId));
		}
		if (!lightContext) {
			return verify(access_token);
		}
		// Converting the token bean to a Map lets pick select fields by name. Fields the token
		// lacks come back as null.
		return json(OAuthStore.pick(mapper.convertValue(token, Map.class), "account", "sessionId", "entradaIp", "modulePrefix", "tags"));
	}

	@SneakyThrows
	private APIResult<String> json(Object value) {
		return new APIResult<>(mapper.writeValueAsString(value));
	}

	public APIResult<TokenEntity> switchUser(SwitchVo switchVo, String singleTag) {
		TokenVo token = store.token(switchVo.getAccess_token());
		// Only system accounts may switch user.
		check(store.system(token.getAccount()), "无权切换用户");
		// simply matches the user's "id" against paramKey. Otherwise paramKey names the field and
		// attributedKey is the value, for example field "wechat" with value "wx-user".
		Map<String, Object> user = switchVo.isSimply() ? store.findUser("id", switchVo.getParamKey())
				: store.findUser(switchVo.getParamKey(), switchVo.getAttributedKey());
		check(user != null, "切换的用户不存在");
		// The child copies the current token's properties and records it as parent, which
		// exitSwitchUser needs.
		return new APIResult<>(store.entity(store.newToken((String) user.get("account"), token, singleTag, token.getAccess_token())));
	}

	public APIResult<TokenEntity> exitSwitchUser(SwitchVo switchVo, String singleTag) {
		TokenVo token = store.token(switchVo.getAccess_token());
		// Exit needs a parent and the same tag the switch used.
		check(token.getParent() != null && singleTag.equals(token.getTag()), "该token不是切换用户生成的");
		store.remove(token.getAccess_token());
		// The child is already removed, so if the parent has expired, this throws and the caller
		// is left without either token.
		return new APIResult<>(store.entity(store.token(token.getParent())));
	}

	public APIResult<APIPageList<TokenVo>> query(String access_token, String access_token2, APIRequest request) {
		TokenVo caller = store.caller(access_token, access_token2);
		// Non-system callers always see only their own tokens, whatever account they ask for.
		String account = store.system(caller.getAccount()) ? request.getParameters().get("account") : caller.getAccount();
		List<TokenVo> tokens = store.tokens.values().stream()
				.filter(token -> OAuthStore.live(token) && (account == null || account.equals(token.getAccount()))).toList();
		// pageNo is 1-based: page 2 with limit 10 skips 10. The total counts every matching live
		// token, not just the page.
		return new APIResult<>(new APIPageList<>(tokens.stream().skip((long) (request.getPageNo() - 1) * request.getLimit())
				.limit(request.getLimit()).toList(), tokens.size()));
	}

	public APIResult<Void> remove(String access_token, String access_token2, TokenParamVo tokenParamVo) {
		TokenVo caller = store.caller(access_token, access_token2);
		boolean system = store.system(caller.getAccount());
		for (String accessToken : tokenParamVo.getTokens()) {
			TokenVo token = store.tokens.get(accessToken);
			// Unknown tokens pass and removing them does nothing. Checks run one token at a time,
			// so tokens before a forbidden one are already removed when it throws.
			check(token == null || system || caller.getAccount().equals(token.getAccount()), "无权删除他人的token");
			store.remove(accessToken);
		}
		return new APIResult<>();
	}
}
