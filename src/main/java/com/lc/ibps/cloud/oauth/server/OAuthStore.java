/*
 * Keeps the whole authorization server state in memory and gives the providers the operations they
 * share on it. The state is configured accounts, tokens keyed by access token, per-token context
 * caches, and a map of expiring entries under prefixed keys such as "code:" and "login:" that
 * carry codes between requests. A login stores a one-time code. exchange turns the account under
 * that code into a token and writes the token back under the same key, so a repeated exchange
 * returns that token while it lives. Every failed rule goes through check, which throws
 * IllegalStateException carrying the message.
 */
package com.lc.ibps.cloud.oauth.server;

import com.anji.captcha.model.common.ResponseModel;
import com.anji.captcha.model.vo.CaptchaVO;
import com.anji.captcha.service.CaptchaService;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.stub.MessageGateway;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/** 内存中的共享状态：用户、token、上下文缓存和限时的一次性存储。 */
@Component
public class OAuthStore {
	/**
	 * Accounts keyed by each configured map's "account" entry. The maps are mutable; login writes
	 * a "fails" counter into them.
	 */
	public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
	/**
	 * Expired tokens stay here until remove is called. Readers filter them with live().
	 */
	public final Map<String, TokenVo> tokens = new ConcurrentHashMap<>();
	/**
	 * Context cache keyed by access token. context(TokenVo, ...) fills it lazily and remove clears
	 * it.
	 */
	public final Map<String, Map<String, Object>> contexts = new ConcurrentHashMap<>();
	public final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
	/**
	 * Each value is {payload, expiry in epoch millis}. Expired entries are never purged; reads
	 * just treat them as absent.
	 */
	private final Map<String, Object[]> once = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	@Autowired
	private OAuthProperties properties;
	@Autowired
	private CaptchaService captchaService;
	@Autowired
	private MessageGateway gateway;

	@PostConstruct
	public void seed() {
		// ConcurrentHashMap rejects null keys, so a configured user without "account" fails
		// startup. With duplicate accounts, the later map replaces the earlier one.
		properties.getUsers().forEach(user -> users.put((String) user.get("account"), user));
	}

	public static void check(boolean ok, String message) {
		if (!ok) {
			throw new IllegalStateException(message);
		}
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Replaces any entry under the same key and restarts its lifetime. For example, 300 seconds
	 * gives now + 300000 ms.
	 */
	public void put(String key, Object value, long seconds) {
		once.put(key, new Object[] {value, System.currentTimeMillis() + seconds * 1000});
	}

	public <T> T peek(String key) {
		return value(once.get(key));
	}

	/**
	 * Removes the entry even when it has expired, so a code that was read once with take can never
	 * be read again.
	 */
	public <T> T take(String key) {
		return value(once.remove(key));
	}

	private static <T> T value(Object[] entry) {
		// The expiry check is strict: an entry whose expiry equals the current millisecond is
		// still returned.
		return entry == null || (long) entry[1] < System.currentTimeMillis() ? null : (T) entry[0];
	}

	public Map<String, Object> user(String account) {
		Map<String, Object> user = users.get(account);
		check(user != null, "用户不存在");
		return user;
	}

	public Map<String, Object> findUser(String key, Object value) {
		// Linear scan over all users, and a null value never matches. Iteration order of the map
		// is unspecified, so if two users share the value, which one is returned is not fixed.
		return users.values().stream().filter(user -> value != null && value.equals(user.get(key))).findFirst().orElse(null);
	}

	public boolean system(String account) {
		// String.valueOf accepts either Boolean true or the text "true" in any case. A missing
		// flag becomes "null", which parses as false.
		return Boolean.parseBoolean(String.valueOf(user(account).get("system")));
	}

	public boolean matches(Map<String, Object> user, String password) {
		// When client encryption is enabled, the submitted text is AES-decrypted first and the
		// plain result is compared with the stored BCrypt hash.
		return encoder.matches(properties.getEncrypt().isEnabled() ? decrypt(password) : password, (String) user.get("password"));
	}

	private String decrypt(String password) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key is the UTF-8 bytes of the configured string. AES needs 16, 24 or 32 bytes,
			// otherwise init throws a GeneralSecurityException, which is wrapped below together
			// with Base64 decode errors.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(properties.getEncrypt().getKey().getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("密码解密失败", e);
		}
	}

	public void checkCaptcha(String captchaType, String captcha) {
		// Verification runs only while captchaOpen is set. The captcha type passes through as
		// given, and login passes null.
		if (properties.isCaptchaOpen()) {
			CaptchaVO captchaVO = new CaptchaVO();
			captchaVO.setCaptchaType(captchaType);
			captchaVO.setCaptchaVerification(captcha);
			ResponseModel response = captchaService.verification(captchaVO);
			check(response.isSuccess(), response.getRepMsg());
		}
	}

	public void sendCode(String scope, String field, String target, String requestId, Boolean member) {
		// member null skips the registration check. true requires an existing user whose field
		// equals target. false requires that no such user exists.
		check(member == null || member == (findUser(field, target) != null), "手机号或邮箱的注册状态不符");
		// Always six digits, zero-padded: 42 becomes "000042".
		String code = String.format("%06d", random.nextInt(1000000));
		// A null requestId is concatenated as the text "null", so codes sent without a request id
		// share one key per scope and target.
		put("code:" + scope + ":" + target + ":" + requestId, code, properties.getCodeExpires());
		gateway.send(target, "验证码 " + code);
	}

	public void checkCode(String scope, String target, String requestId, String code) {
		// take removes the stored code before comparing, so one wrong guess also consumes it and
		// the caller must request a new code.
		check(code != null && code.equals(take("code:" + scope + ":" + target + ":" + requestId)), "验证码错误或已失效");
	}

	public String loginCode(Map<String, Object> user) {
		String code = uuid();
		put("login:" + code, user.get("account"), properties.getCodeExpires());
		return code;
	}

	public static boolean live(TokenVo token) {
		return token != null && token.getExpireTime() > System.currentTimeMillis();
	}

	public TokenVo token(String accessToken) {
		// Returns null for a null token without calling get, because ConcurrentHashMap.get(null)
		// throws.
		TokenVo token = accessToken == null ? null : tokens.get(accessToken);
		check(live(token), "token无效或已过期");
		return token;
	}

	public TokenVo caller(String accessToken, String accessToken2) {
		// The first token argument wins whenever it is non-null.
		return token(accessToken != null ? accessToken : accessToken2);
	}

	public TokenEntity entity(TokenVo token) {
		// Remaining lifetime in whole seconds by integer division: 7199500 ms left gives 7199.
		return new TokenEntity(token.getAccess_token(), (token.getExpireTime() - System.currentTimeMillis()) / 1000);
	}

	public TokenVo newToken(String account, Object source, String tag, String parent) {
		TokenVo token = new TokenVo();
		// Copies matching bean properties from the source (an AuthorizeVo, or the current TokenVo
		// when switching user), then overwrites the identity and lifetime fields below.
		BeanUtils.copyProperties(source, token);
		token.setAccess_token(uuid());
		token.setAccount(account);
		token.setTag(tag);
		token.setParent(parent);
		token.setExpireTime(System.currentTimeMillis() + properties.getTokenExpires() * 1000);
		tokens.put(token.getAccess_token(), token);
		return token;
	}

	public void remove(String accessToken) {
		tokens.remove(accessToken);
		// Drops the cached context too, so a new token can never inherit it.
		contexts.remove(accessToken);
	}

	/** 校验来源和授权码，返回其账号或已换取的有效token。 */
	public Object code(AuthorizeVo authorizeVo) {
		String ip = String.valueOf(authorizeVo.getEntradaIp()).split(",")[0].trim();
		check(properties.getAllowedIps().isEmpty() || properties.getAllowedIps().contains(ip), "来源地址不允许");
		// peek, not take: the entry stays so exchange can replace it. It holds either the account
		// String (not yet exchanged) or the issued TokenVo.
		Object value = peek("login:" + authorizeVo.getCode());
		// An exchanged code is accepted only while the token stored in tokens is still live, so
		// after logout the code is rejected.
		check(value instanceof String || value instanceof TokenVo token && live(tokens.get(token.getAccess_token())), "授权码无效或已使用");
		return value;
	}

	public TokenVo exchange(AuthorizeVo authorizeVo, String tag) {
		Object value = code(authorizeVo);
		if (value instanceof String account) {
			// The first exchange issues the token and replaces the entry for the token's lifetime,
			// so later exchanges with the same code return this token instead of issuing another.
			value = newToken(account, authorizeVo, tag, null);
			put("login:" + authorizeVo.getCode(), value, properties.getTokenExpires());
		}
		return (TokenVo) value;
	}

	public Map<String, Object> context(Map<String, Object> user, Map<String, Object> context, String tenantId) {
		Object tenant = user.get("tenant");
		// When a tenantId is given, the user's "tenant" must be a map whose "id" equals it.
		check(tenantId == null || tenant instanceof Map<?, ?> map && tenantId.equals(map.get("id")), "不是该用户的租户");
		for (String part : List.of("user", "tenant", "org", "position", "role")) {
			// computeIfAbsent keeps parts already cached. "user" becomes a subset of identity
			// fields, and the other parts are the user's own values. A null result is not stored,
			// so that part is looked up again next time.
			context.computeIfAbsent(part, key -> "user".equals(key) ? pick(user, "id", "account", "name", "mobile", "email") : user.get(key));
		}
		return context;
	}

	public Map<String, Object> context(TokenVo token, String tenantId) {
		// The cache map is created once per token. Later calls return the cached parts even after
		// the user map changes, until those parts are removed from the cache.
		return context(user(token.getAccount()), contexts.computeIfAbsent(token.getAccess_token(), key -> new LinkedHashMap<>()), tenantId);
	}

	public static <T> Map<String, T> pick(Map<String, Object> map, String... keys) {
		Map<String, T> part = new LinkedHashMap<>();
		// Keys missing from the source map to null, and the result keeps the order of keys.
		List.of(keys).forEach(key -> part.put(key, (T) map.get(key)));
		return part;
	}
}
