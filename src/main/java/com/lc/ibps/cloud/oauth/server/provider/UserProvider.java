/*
 * User-facing login, captcha and context endpoints over OAuthStore. Password, phone and platform
 * logins each end in store.loginCode, whose one-time code the caller later exchanges for a token.
 * Password login counts failures on the user map and locks the account at maxFails. The context
 * endpoints either build fresh contexts for a named user or use the cache held per token. The
 * third-party flow pairs getAuthorize, which stores a state, with authorizeLogin, which consumes
 * it.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import static com.lc.ibps.cloud.oauth.server.OAuthStore.check;

import com.anji.captcha.model.common.ResponseModel;
import com.anji.captcha.model.vo.CaptchaVO;
import com.anji.captcha.service.CaptchaService;
import com.lc.ibps.base.core.config.EncryptConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.CaptchaVo;
import com.lc.ibps.cloud.oauth.entity.LoginThirdPartyVo;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.entity.LoginWechatVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.server.OAuthProperties;
import com.lc.ibps.cloud.oauth.server.OAuthStore;
import com.lc.ibps.cloud.oauth.stub.SignInPlatform;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserProvider implements IUserService {
	@Autowired
	private OAuthStore store;
	@Autowired
	private OAuthProperties properties;
	@Autowired
	private CaptchaService captchaService;
	@Autowired
	private SignInPlatform platform;

	public APIResult<String> login(LoginVo loginVo) {
		// The captcha is checked before the account lookup, so an unknown account still needs a
		// valid captcha.
		store.checkCaptcha(null, loginVo.getCaptcha());
		Map<String, Object> user = store.users.get(loginVo.getAccount());
		check(user != null, "账号或密码错误");
		// loginType 1 is the system login and admits only system accounts.
		check(loginVo.getLoginType() != 1 || store.system(loginVo.getAccount()), "不是系统用户");
		// With maxFails 5, the fifth wrong password stores 5, and every later attempt is refused
		// here, even with the right password, until unlock removes the counter.
		int fails = (int) user.getOrDefault("fails", 0);
		check(fails < properties.getMaxFails(), "账号已锁定");
		boolean right = store.matches(user, loginVo.getPassword());
		// The counter is written before the password check throws, so a wrong password counts and
		// a right one resets it to 0.
		user.put("fails", right ? 0 : fails + 1);
		check(right, "账号或密码错误");
		return new APIResult<>(store.loginCode(user));
	}

	public APIResult<String> loginByPhone(String requestId, String phone, String phoneCaptcha) {
		// Consumes the phone code in scope "login"; the user is looked up by "mobile" only after
		// the code matches.
		store.checkCode("login", phone, requestId, phoneCaptcha);
		return new APIResult<>(store.loginCode(store.findUser("mobile", phone)));
	}

	public APIResult<String> loginByWechat(LoginWechatVo wechatVo) {
		return platformLogin("wechat", wechatVo.getCode());
	}

	private APIResult<String> platformLogin(String source, String code) {
		// The platform turns the code into its own user id, which must equal the user field named
		// after the source, for example "wechat".
		Map<String, Object> user = store.findUser(source, platform.userId(source, code));
		check(user != null, "没有用户绑定该平台账号");
		return new APIResult<>(store.loginCode(user));
	}

	public APIResult<String> logout(String access_token) {
		TokenVo token = store.token(access_token);
		store.remove(access_token);
		return new APIResult<>(token.getAccount());
	}

	public APIResult<Object> captcha(CaptchaVo captchaVo) {
		return captcha(captchaVo, captchaService::get);
	}

	public APIResult<Object> captchaCheck(CaptchaVo captchaVo) {
		return captcha(captchaVo, captchaService::check);
	}

	/**
	 * Copies the request into the captcha library's VO and returns its repData, or throws with its
	 * repMsg.
	 */
	private static APIResult<Object> captcha(CaptchaVo captchaVo, Function<CaptchaVO, ResponseModel> service) {
		CaptchaVO captchaVO = new CaptchaVO();
		BeanUtils.copyProperties(captchaVo, captchaVO);
		ResponseModel response = service.apply(captchaVO);
		check(response.isSuccess(), response.getRepMsg());
		return new APIResult<>(response.getRepData());
	}

	public APIResult<String> phoneCaptcha(String requestId, String phone) {
		// A generated requestId is returned so the client can send it back to loginByPhone. member
		// true requires the phone to be registered.
		String id = requestId != null ? requestId : OAuthStore.uuid();
		store.sendCode("login", "mobile", phone, id, true);
		return new APIResult<>(id);
	}

	public APIResult<Boolean> captchaOpen(String requestId) {
		return new APIResult<>(properties.isCaptchaOpen());
	}

	public APIResult<EncryptConfig> getClientEncrypt() {
		return new APIResult<>(properties.getEncrypt());
	}

	public APIResult<Void> unlock(String access_token, String access_token2) {
		// Clears the failure counter only on the caller's own account.
		store.user(store.caller(access_token, access_token2).getAccount()).remove("fails");
		return new APIResult<>();
	}

	public APIResult<Void> removeAutoCache(String access_token, String access_token2, String[] cacheKeys) {
		// Removed parts are rebuilt from the current user map by the next cached context call.
		// With no cache yet, removal runs on a throwaway map and has no effect.
		store.contexts.getOrDefault(store.caller(access_token, access_token2).getAccess_token(), new HashMap<>()).keySet().removeAll(List.of(cacheKeys));
		return new APIResult<>();
	}

	public APIResult<Map<String, Object>> context(String access_token, String access_token2, String tenantId, String username) {
		// Only authenticates the caller; the context is built for the named user in a fresh map
		// and is not cached.
		store.caller(access_token, access_token2);
		return new APIResult<>(store.context(store.user(username), new LinkedHashMap<>(), tenantId));
	}

	private APIResult<Map<String, Object>> part(String access_token, String access_token2, String tenantId, String username, String part) {
		// Builds the full context, then keeps just one part.
		return new APIResult<>(OAuthStore.pick(context(access_token, access_token2, tenantId, username).getData(), part));
	}

	public APIResult<Map<String, Object>> tenantContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "tenant");
	}

	public APIResult<Map<String, Object>> orgContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "org");
	}

	public APIResult<Map<String, Object>> positionContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "position");
	}

	public APIResult<Map<String, Object>> roleContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "role");
	}

	public APIResult<Map<String, Object>> context(String access_token, String access_token2, String tenantId) {
		// Uses the cache of the caller's token, so the result can be older than the user map.
		return new APIResult<>(store.context(store.caller(access_token, access_token2), tenantId));
	}

	public APIResult<Map<String, Object>> cleanTokenCache(String access_token, String access_token2, String token) {
		store.caller(access_token, access_token2);
		// Returns the removed cache, or null when the token had none.
		return new APIResult<>(store.contexts.remove(token));
	}

	public APIResult<Map<String, Object>> cleanUserCache(String access_token, String access_token2, String user) {
		store.caller(access_token, access_token2);
		Map<String, Object> removed = new HashMap<>();
		// Scans every token of the user, expired ones included, and returns the removed caches
		// keyed by access token.
		store.tokens.values().stream().filter(token -> user.equals(token.getAccount())).map(TokenVo::getAccess_token)
				.filter(store.contexts::containsKey).forEach(token -> removed.put(token, store.contexts.remove(token)));
		return new APIResult<>(removed);
	}

	public APIResult<Boolean> validPass(String access_token, String access_token2, LoginVo request) {
		String account = store.caller(access_token, access_token2).getAccount();
		// Callers may check only their own password.
		check(account.equals(request.getAccount()), "只能校验当前用户的密码");
		return new APIResult<>(store.matches(store.user(account), request.getPassword()));
	}

	public APIResult<Map<String, String>> getAuthorize(String referer, String source, String url) {
		String address = properties.getSources().get(source);
		check(address != null, "不支持的登录平台");
		String state = OAuthStore.uuid();
		store.put("state:" + state, source, properties.getCodeExpires());
		return new APIResult<>(Map.of("url", address + "?redirect_uri=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&state=" + state, "state", state));
	}

	public APIResult<String> authorizeLogin(String referer, LoginThirdPartyVo loginThirdPartyVo) {
		// take consumes the state before the source is compared, so a mismatched source also burns
		// it.
		check(loginThirdPartyVo.getSource().equals(store.take("state:" + loginThirdPartyVo.getState())), "state无效或已使用");
		return platformLogin(loginThirdPartyVo.getSource(), loginThirdPartyVo.getCode());
	}

	public APIResult<Map<String, String>> getUserInfo(String access_token, String access_token2, String code) {
		store.caller(access_token, access_token2);
		// The app code is taken, so it works for one lookup only.
		String account = store.take("app:" + code);
		check(account != null, "code无效或已使用");
		return new APIResult<>(OAuthStore.pick(store.user(account), "account", "name", "mobile", "email"));
	}
}
