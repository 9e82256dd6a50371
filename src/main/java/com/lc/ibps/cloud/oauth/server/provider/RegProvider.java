/*
 * Handles self-registration, password change and reset, and verification-code sending over user
 * maps held by OAuthStore, gated by flags from OAuthProperties. Users sit in store.users keyed by
 * account and are found by mobile or email through findUser; passwords are hashed with
 * store.encoder before being written into the user map. Each send method passes a scope that the
 * matching checkCode call uses later: register or tenant for sign-up, forget or tenant-forget for
 * resets.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import static com.lc.ibps.cloud.oauth.server.OAuthStore.check;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.server.OAuthProperties;
import com.lc.ibps.cloud.oauth.server.OAuthStore;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.vo.ChangePasswdVo;
import com.lc.ibps.register.vo.ResetPasswordVo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RegProvider implements IRegService {
	@Autowired
	private OAuthStore store;
	@Autowired
	private OAuthProperties properties;
	@Autowired
	private ObjectMapper mapper;

	public APIResult<Map<String, Object>> systemInfo() {
		// Copying into a LinkedHashMap keeps the configured entries first and leaves the
		// configured map untouched; a configured key with the same name as a flag is overwritten.
		Map<String, Object> info = new LinkedHashMap<>(properties.getSystem());
		info.put("registerOpen", properties.isRegisterOpen());
		info.put("tenantOpen", properties.isTenantOpen());
		info.put("captchaOpen", properties.isCaptchaOpen());
		return new APIResult<>(info);
	}

	public APIResult<Boolean> open() {
		return new APIResult<>(properties.isRegisterOpen());
	}

	public APIResult<Boolean> openTenant() {
		return new APIResult<>(properties.isTenantOpen());
	}

	public APIResult<RegDataPo> get(String mobile) {
		// The one argument is tried as a mobile number first and then as an email, so either
		// identifier finds the user.
		Map<String, Object> user = store.findUser("mobile", mobile);
		user = user != null ? user : store.findUser("email", mobile);
		check(user != null, "没有该手机号或邮箱的用户");
		RegDataPo regData = mapper.convertValue(user, RegDataPo.class);
		// Jackson builds a new RegDataPo here, so clearing its password only hides the hash from
		// the response.
		regData.setPassword(null);
		return new APIResult<>(regData);
	}

	public APIResult<Void> changePassword(ChangePasswdVo changePasswdVo) {
		Map<String, Object> user = store.user(changePasswdVo.getAccount());
		// The old password is matched against the stored hash before the new hash replaces it in
		// the same map.
		check(store.encoder.matches(changePasswdVo.getOldPassword(), (String) user.get("password")), "原密码错误");
		user.put("password", store.encoder.encode(changePasswdVo.getNewPassword()));
		return new APIResult<>();
	}

	public APIResult<Void> register(RegDataPo regData) {
		// A non-blank tenantName picks the tenant path: tenantName "Acme" checks tenantOpen and
		// uses scope tenant, while a blank one checks registerOpen and uses scope register.
		boolean tenant = StringUtils.hasText(regData.getTenantName());
		check(tenant ? properties.isTenantOpen() : properties.isRegisterOpen(), tenant ? "租户注册未开启" : "用户注册未开启");
		check(!store.users.containsKey(regData.getAccount()), "账号已存在");
		check(store.findUser("mobile", regData.getMobile()) == null && store.findUser("email", regData.getEmail()) == null, "手机号或邮箱已注册");
		store.checkCode(tenant ? "tenant" : "register", regData.getMobile(), null, regData.getCaptcha());
		// Only account, name, mobile and email are copied from the request, so the raw password,
		// captcha and tenantName never enter the stored map.
		Map<String, Object> user = OAuthStore.pick(mapper.convertValue(regData, Map.class), "account", "name", "mobile", "email");
		user.put("id", OAuthStore.uuid());
		user.put("password", store.encoder.encode(regData.getPassword()));
		if (tenant) {
			user.put("tenant", Map.of("id", OAuthStore.uuid(), "name", regData.getTenantName()));
		}
		store.users.put(regData.getAccount(), user);
		return new APIResult<>();
	}

	public APIResult<Void> resetPasswd(RegDataPo regData) {
		return reset("forget", "mobile", regData.getMobile(), regData.getCaptcha(), regData.getPassword());
	}

	public APIResult<Void> resetPasswd(ResetPasswordVo resetPasswordVo) {
		// Email wins when it is non-blank; with both email and mobile set, the user is looked up
		// by email.
		boolean mail = StringUtils.hasText(resetPasswordVo.getEmail());
		return reset("forget", mail ? "email" : "mobile", mail ? resetPasswordVo.getEmail() : resetPasswordVo.getMobile(),
				resetPasswordVo.getCaptcha(), resetPasswordVo.getPassword());
	}

	public APIResult<Void> resetPasswdTenant(RegDataPo regData) {
		return reset("tenant-forget", "mobile", regData.getMobile(), regData.getCaptcha(), regData.getPassword());
	}

	private APIResult<Void> reset(String scope, String field, String target, String captcha, String password) {
		Map<String, Object> user = store.findUser(field, target);
		check(user != null, "用户不存在");
		// Tenant scopes demand a tenant entry: tenant-forget starts with tenant, so the check
		// applies, while forget skips it.
		check(!scope.startsWith("tenant") || user.get("tenant") != null, "该用户不属于租户");
		store.checkCode(scope, target, null, captcha);
		user.put("password", store.encoder.encode(password));
		return new APIResult<>();
	}

	public APIResult<Void> sendSms(String requestId, String mobile, boolean forget, boolean bindOrNot, String captchaType, String captcha) {
		store.checkCaptcha(captchaType, captcha);
		// bindOrNot decides the last argument: forget true with bindOrNot true sends scope forget
		// with true, and bindOrNot false sends null.
		store.sendCode(forget ? "forget" : "register", "mobile", mobile, null, bindOrNot ? forget : null);
		return new APIResult<>();
	}

	public APIResult<Void> sendLoginCaptcha(String requestId, String mobile, String captchaType, String captcha) {
		store.checkCaptcha(captchaType, captcha);
		store.sendCode("login", "mobile", mobile, requestId, true);
		return new APIResult<>();
	}

	public APIResult<Void> sendCaptcha(String mobile, String email, boolean forget) {
		boolean mail = StringUtils.hasText(email);
		// An email address takes precedence over the mobile when both are given.
		store.sendCode(forget ? "forget" : "register", mail ? "email" : "mobile", mail ? email : mobile, null, forget);
		return new APIResult<>();
	}

	public APIResult<Void> sendSmsTenant(String mobile, boolean forget) {
		store.sendCode(forget ? "tenant-forget" : "tenant", "mobile", mobile, null, forget);
		return new APIResult<>();
	}
}
