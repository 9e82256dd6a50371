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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

/** 用户验证服务。 */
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

	@Override
	public APIResult<String> login(LoginVo loginVo) {
		store.checkCaptcha(null, loginVo.getCaptcha());
		Map<String, Object> user = store.users.get(loginVo.getAccount());
		check(user != null, "账号或密码错误");
		check(!Integer.valueOf(1).equals(loginVo.getLoginType()) || store.system(loginVo.getAccount()), "不是系统用户");
		int fails = (int) user.getOrDefault("fails", 0);
		check(fails < properties.getMaxFails(), "账号已锁定");
		boolean right = store.matches(user, loginVo.getPassword());
		user.put("fails", right ? 0 : fails + 1);
		check(right, "账号或密码错误");
		return new APIResult<>(store.loginCode(user));
	}

	@Override
	public APIResult<String> loginByPhone(String requestId, String phone, String phoneCaptcha) {
		store.checkCode("login", phone, requestId, phoneCaptcha);
		return new APIResult<>(store.loginCode(store.findUser("mobile", phone)));
	}

	@Override
	public APIResult<String> loginByWechat(LoginWechatVo wechatVo) {
		return platformLogin("wechat", wechatVo.getCode());
	}

	/** 平台用户ID对应的用户登录。 */
	private APIResult<String> platformLogin(String source, String code) {
		Map<String, Object> user = store.findUser(source, platform.userId(source, code));
		check(user != null, "没有用户绑定该" + source + "账号");
		return new APIResult<>(store.loginCode(user));
	}

	@Override
	public APIResult<String> logout(String access_token) {
		TokenVo token = store.token(access_token);
		store.remove(access_token);
		return new APIResult<>(token.getAccount());
	}

	@Override
	public APIResult<Object> captcha(CaptchaVo captchaVo) {
		return captcha(captchaService.get(captchaVO(captchaVo)));
	}

	@Override
	public APIResult<Object> captchaCheck(CaptchaVo captchaVO) {
		return captcha(captchaService.check(captchaVO(captchaVO)));
	}

	private static CaptchaVO captchaVO(CaptchaVo captchaVo) {
		CaptchaVO captchaVO = new CaptchaVO();
		BeanUtils.copyProperties(captchaVo, captchaVO);
		return captchaVO;
	}

	private static APIResult<Object> captcha(ResponseModel response) {
		check(response.isSuccess(), response.getRepMsg());
		return new APIResult<>(response.getRepData());
	}

	@Override
	public APIResult<String> phoneCaptcha(String requestId, String phone) {
		String id = requestId != null ? requestId : OAuthStore.uuid();
		store.sendCode("login", "mobile", phone, id, true);
		return new APIResult<>(id);
	}

	@Override
	public APIResult<Boolean> captchaOpen(String requestId) {
		return new APIResult<>(properties.isCaptchaOpen());
	}

	@Override
	public APIResult<EncryptConfig> getClientEncrypt() {
		return new APIResult<>(properties.getEncrypt());
	}

	@Override
	public APIResult<Void> unlock(String access_token, String access_token2) {
		store.user(store.caller(access_token, access_token2).getAccount()).remove("fails");
		return new APIResult<>();
	}

	@Override
	public APIResult<Void> removeAutoCache(String access_token, String access_token2, String[] cacheKeys) {
		Map<String, Object> context = store.contexts.get(store.caller(access_token, access_token2).getAccess_token());
		if (context != null) {
			context.keySet().removeAll(Arrays.asList(cacheKeys));
		}
		return new APIResult<>();
	}

	@Override
	public APIResult<Map<String, Object>> context(String access_token, String access_token2, String tenantId, String username) {
		store.caller(access_token, access_token2);
		return new APIResult<>(store.context(store.user(username), new LinkedHashMap<>(), tenantId));
	}

	private APIResult<Map<String, Object>> part(String access_token, String access_token2, String tenantId, String username, String part) {
		return new APIResult<>(Collections.singletonMap(part, context(access_token, access_token2, tenantId, username).getData().get(part)));
	}

	@Override
	public APIResult<Map<String, Object>> tenantContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "tenant");
	}

	@Override
	public APIResult<Map<String, Object>> orgContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "org");
	}

	@Override
	public APIResult<Map<String, Object>> positionContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "position");
	}

	@Override
	public APIResult<Map<String, Object>> roleContext(String access_token, String access_token2, String tenantId, String username) {
		return part(access_token, access_token2, tenantId, username, "role");
	}

	@Override
	public APIResult<Map<String, Object>> context(String access_token, String access_token2, String tenantId) {
		return new APIResult<>(store.context(store.caller(access_token, access_token2), tenantId));
	}

	@Override
	public APIResult<Map<String, Object>> cleanTokenCache(String access_token, String access_token2, String token) {
		store.caller(access_token, access_token2);
		return new APIResult<>(store.contexts.remove(token));
	}

	@Override
	public APIResult<Map<String, Object>> cleanUserCache(String access_token, String access_token2, String user) {
		store.caller(access_token, access_token2);
		Map<String, Object> removed = new HashMap<>();
		store.tokens.values().stream().filter(token -> user.equals(token.getAccount())).forEach(token -> {
			Map<String, Object> context = store.contexts.remove(token.getAccess_token());
			if (context != null) {
				removed.put(token.getAccess_token(), context);
			}
		});
		return new APIResult<>(removed);
	}

	@Override
	public APIResult<Boolean> validPass(String access_token, String access_token2, LoginVo request) {
		String account = store.caller(access_token, access_token2).getAccount();
		check(account.equals(request.getAccount()), "只能校验当前用户的密码");
		return new APIResult<>(store.matches(store.user(account), request.getPassword()));
	}

	@Override
	public APIResult<Map<String, String>> getAuthorize(String referer, String source, String url) {
		String address = properties.getSources().get(source);
		check(address != null, "不支持的登录平台: " + source);
		String state = OAuthStore.uuid();
		store.put("state:" + state, source, properties.getCodeExpires());
		return new APIResult<>(Map.of("url", address + "?redirect_uri=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&state=" + state, "state", state));
	}

	@Override
	public APIResult<String> authorizeLogin(String referer, LoginThirdPartyVo loginThirdPartyVo) {
		check(loginThirdPartyVo.getSource().equals(store.take("state:" + loginThirdPartyVo.getState())), "state无效或已使用");
		return platformLogin(loginThirdPartyVo.getSource(), loginThirdPartyVo.getCode());
	}

	@Override
	public APIResult<Map<String, String>> getUserInfo(String access_token, String access_token2, String code) {
		store.caller(access_token, access_token2);
		String account = store.take("app:" + code);
		check(account != null, "code无效或已使用");
		Map<String, Object> user = store.user(account);
		Map<String, String> info = new LinkedHashMap<>();
		List.of("account", "name", "mobile", "email").forEach(key -> info.put(key, (String) user.get(key)));
		return new APIResult<>(info);
	}
}
