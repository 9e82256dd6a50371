package com.lc.ibps.cloud.oauth.server;

import com.anji.captcha.model.common.ResponseModel;
import com.anji.captcha.model.vo.CaptchaVO;
import com.anji.captcha.service.CaptchaService;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenVo;
import com.lc.ibps.cloud.oauth.stub.MessageGateway;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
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
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

import lombok.SneakyThrows;

/** 内存中的共享状态：用户、token、token的上下文缓存和限时的一次性存储。 */
@Component
public class OAuthStore {
	private static final List<String> CONTEXT_PARTS = List.of("user", "tenant", "org", "position", "role");

	public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
	public final Map<String, TokenVo> tokens = new ConcurrentHashMap<>();
	public final Map<String, Map<String, Object>> contexts = new ConcurrentHashMap<>();
	public final PasswordEncoder encoder = new BCryptPasswordEncoder();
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
		properties.getUsers().forEach(user -> users.put((String) user.get("account"), new HashMap<>(user)));
	}

	public static void check(boolean ok, String message) {
		if (!ok) {
			throw new IllegalStateException(message);
		}
	}

	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public void put(String key, Object value, long seconds) {
		once.put(key, new Object[] {value, System.currentTimeMillis() + seconds * 1000});
	}

	public <T> T peek(String key) {
		return value(once.get(key));
	}

	public <T> T take(String key) {
		return value(once.remove(key));
	}

	@SuppressWarnings("unchecked")
	private static <T> T value(Object[] entry) {
		return entry == null || (long) entry[1] < System.currentTimeMillis() ? null : (T) entry[0];
	}

	public Map<String, Object> user(String account) {
		Map<String, Object> user = account == null ? null : users.get(account);
		check(user != null, "用户不存在: " + account);
		return user;
	}

	public Map<String, Object> findUser(String key, Object value) {
		return users.values().stream().filter(user -> value != null && value.equals(user.get(key))).findFirst().orElse(null);
	}

	public boolean system(String account) {
		return Boolean.parseBoolean(String.valueOf(user(account).get("system")));
	}

	/** 校验密码，开启加密时先解密。 */
	public boolean matches(Map<String, Object> user, String password) {
		return encoder.matches(properties.getEncrypt().isEnabled() ? decrypt(password) : password, (String) user.get("password"));
	}

	@SneakyThrows
	private String decrypt(String password) {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(properties.getEncrypt().getKey().getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
	}

	public void checkCaptcha(String captchaType, String captcha) {
		if (properties.isCaptchaOpen()) {
			CaptchaVO captchaVO = new CaptchaVO();
			captchaVO.setCaptchaType(captchaType);
			captchaVO.setCaptchaVerification(captcha);
			ResponseModel response = captchaService.verification(captchaVO);
			check(response.isSuccess(), response.getRepMsg());
		}
	}

	/** 发送验证码；member不为空时，field为target的用户须存在与否。 */
	public void sendCode(String scope, String field, String target, String requestId, Boolean member) {
		check(member == null || member == (findUser(field, target) != null), (Boolean.TRUE.equals(member) ? "未注册: " : "已注册: ") + target);
		String code = String.format("%06d", random.nextInt(1000000));
		put("code:" + scope + ":" + target + ":" + requestId, code, properties.getCodeExpires());
		gateway.send(target, "验证码 " + code);
	}

	public void checkCode(String scope, String target, String requestId, String code) {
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
		TokenVo token = accessToken == null ? null : tokens.get(accessToken);
		check(live(token), "token无效或已过期");
		return token;
	}

	public TokenVo caller(String accessToken, String accessToken2) {
		return token(accessToken != null ? accessToken : accessToken2);
	}

	public TokenEntity entity(TokenVo token) {
		return new TokenEntity(token.getAccess_token(), (token.getExpireTime() - System.currentTimeMillis()) / 1000);
	}

	/** 新token，会话字段取自source。 */
	public TokenVo newToken(String account, Object source, String tag, String parent) {
		TokenVo token = new TokenVo();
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
		contexts.remove(accessToken);
	}

	/** 校验来源地址，返回该授权码已换取且仍有效的token。 */
	public TokenVo issued(AuthorizeVo authorizeVo) {
		String ip = authorizeVo.getEntradaIp() == null ? "" : authorizeVo.getEntradaIp().split(",")[0].trim();
		check(properties.getAllowedIps().isEmpty() || properties.getAllowedIps().contains(ip), "来源地址不允许: " + ip);
		String issued = peek("code-token:" + authorizeVo.getCode());
		TokenVo token = issued == null ? null : tokens.get(issued);
		return live(token) ? token : null;
	}

	public TokenVo exchange(AuthorizeVo authorizeVo, String tag) {
		TokenVo token = issued(authorizeVo);
		if (token == null) {
			String account = take("login:" + authorizeVo.getCode());
			check(account != null, "授权码无效或已使用");
			token = newToken(account, authorizeVo, tag, null);
			put("code-token:" + authorizeVo.getCode(), token.getAccess_token(), properties.getTokenExpires());
		}
		return token;
	}

	/** 用户上下文：context中缺少的部分从用户重新生成。 */
	public Map<String, Object> context(Map<String, Object> user, Map<String, Object> context, String tenantId) {
		Object tenant = user.get("tenant");
		check(tenantId == null || tenant instanceof Map && tenantId.equals(((Map<?, ?>) tenant).get("id")), "不是该用户的租户: " + tenantId);
		for (String part : CONTEXT_PARTS) {
			context.computeIfAbsent(part, key -> "user".equals(key) ? userPart(user) : user.get(key));
		}
		return context;
	}

	/** token的上下文，首次读取时缓存。 */
	public Map<String, Object> context(TokenVo token, String tenantId) {
		return context(user(token.getAccount()), contexts.computeIfAbsent(token.getAccess_token(), key -> new LinkedHashMap<>()), tenantId);
	}

	private static Map<String, Object> userPart(Map<String, Object> user) {
		Map<String, Object> part = new LinkedHashMap<>();
		List.of("id", "account", "name", "mobile", "email").forEach(key -> part.put(key, user.get(key)));
		return part;
	}
}
