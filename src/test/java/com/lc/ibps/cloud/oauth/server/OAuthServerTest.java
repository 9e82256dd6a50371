/*
 * Spring Boot tests that drive the OAuth endpoints through MockMvc and read or change the shared
 * OAuthStore and OAuthProperties. A response counts as successful when its "state" is 200, and its
 * "data" node is returned for further checks. Tests that change properties set them back
 * afterwards because the beans are shared across tests.
 */
package com.lc.ibps.cloud.oauth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import lombok.SneakyThrows;

@SpringBootTest
@AutoConfigureMockMvc
class OAuthServerTest {
	@Autowired
	private MockMvc mvc;
	@Autowired
	private ObjectMapper mapper;
	@Autowired
	private OAuthStore store;
	@Autowired
	private OAuthProperties properties;

	@SneakyThrows
	private MockHttpServletRequestBuilder json(String url, Object body, String... token) {
		// A String body is sent unchanged, and anything else is JSON-serialized. With no token
		// given, the header is sent empty.
		return post(url).contentType("application/json").content(body instanceof String s ? s : mapper.writeValueAsString(body))
				.header("X-Authorization-access_token", token.length > 0 ? token[0] : "");
	}

	@SneakyThrows
	private JsonNode call(MockHttpServletRequestBuilder request, boolean ok) {
		JsonNode result = mapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsByteArray());
		// Fails the test when success does not match the expectation, and prints the whole
		// response.
		assertEquals(ok, result.get("state").asInt() == 200, result.toString());
		return result.get("data");
	}

	private String text(MockHttpServletRequestBuilder request) {
		return call(request, true).asText();
	}

	private void fails(MockHttpServletRequestBuilder request) {
		call(request, false);
	}

	private MockHttpServletRequestBuilder login(String account, String password, int loginType) {
		return json("/user/login/apply", Map.of("account", account, "password", password, "loginType", loginType));
	}

	private String accessToken(MockHttpServletRequestBuilder request) {
		return call(request, true).get("access_token").asText();
	}

	private String signIn(String account) {
		// Relies on seeded passwords of the form account + "123". It runs login, then the code
		// exchange, and returns the access token.
		return accessToken(json("/authentication/apply", Map.of("code", text(login(account, account + "123", 0)))));
	}

	private String sent(String key) {
		// Codes sent without a requestId are stored with the text "null" as their last key part.
		return store.peek("code:" + key + ":null");
	}

	@Test
	void signInWithTokens() {
		// loginType 1 is refused for the non-system account "user".
		fails(login("user", "user123", 1));
		String code = text(login("admin", "admin123", 1));
		var authorize = json("/authorize/apply", Map.of("code", code));
		// Before exchange, authorize echoes the code; after exchange, the same code yields the
		// issued token.
		assertEquals(code, text(authorize));
		var apply = json("/authentication/apply", Map.of("code", code));
		String token = accessToken(apply);
		assertEquals(token, text(authorize));
		assertEquals("admin", text(post("/user/logout?access_token=" + token)));
		// After logout, the code still points to the token, but the token is dead, so exchange
		// fails.
		fails(apply);
		code = text(login("user", "user123", 0));
		properties.setAllowedIps(List.of("127.0.0.1"));
		properties.setAutoToken(true);
		fails(json("/authorize/apply", Map.of("code", code, "entradaIp", "10.0.0.1,127.0.0.1")));
		token = text(json("/authorize/apply", Map.of("code", code, "entradaIp", "127.0.0.1")));
		properties.setAllowedIps(List.of());
		properties.setAutoToken(false);
		assertEquals("user", store.token(token).getAccount());
	}

	@Test
	void verify() {
		String token = signIn("user");
		String url = "/authentication/verify/default?access_token=" + token;
		// Expects more than 7000 seconds left on a fresh token.
		assertTrue(call(post("/authentication/verify?access_token=" + token), true).asInt() > 7000);
		assertTrue(call(post(url), true).asInt() > 7000);
		assertTrue(text(post(url + "&needContext=true")).contains("\"org\":{\"id\":\"o1\""));
		assertTrue(text(post(url + "&lightContext=true")).startsWith("{\"account\":\"user\""));
		// An expiry equal to now already counts as expired, because live uses a strict comparison.
		store.token(token).setExpireTime(System.currentTimeMillis());
		fails(post(url));
	}

	@Test
	void switchUserAndExit() {
		String admin = signIn("admin");
		String url = "/authentication/switch";
		String simply = accessToken(json(url, Map.of("access_token", admin, "paramKey", "2", "simply", true)));
		var attributed = json(url, Map.of("access_token", admin, "paramKey", "wechat", "attributedKey", "wx-user"));
		assertEquals("user", store.token(accessToken(attributed)).getAccount());
		// The token created by switching to id 2 is refused a second switch, because the system
		// check runs on its own account.
		fails(json(url, Map.of("access_token", simply, "paramKey", "1", "simply", true)));
		// An ordinary login token has no parent, so exit fails.
		fails(json(url + "/exit", Map.of("access_token", admin)));
		assertEquals(admin, accessToken(json(url + "/exit", Map.of("access_token", simply))));
	}

	@Test
	void queryAndRemoveTokens() {
		String admin = signIn("admin");
		String user = signIn("user");
		assertEquals(1, call(json("/authentication/query", Map.of("limit", 1), admin), true).get("dataResult").size());
		// The account parameter is ignored for a non-system caller, so only the caller's own
		// tokens come back.
		call(json("/authentication/query", Map.of("parameters", Map.of("account", "admin")), user), true).get("dataResult")
				.forEach(token -> assertEquals("user", token.get("account").asText()));
		fails(json("/authentication/remove", Map.of("tokens", List.of(admin)), user));
		text(json("/authentication/remove", Map.of("tokens", List.of(user)), admin));
		fails(json("/authentication/query", "{}", user));
	}

	@Test
	void lockAndUnlock() {
		String token = signIn("admin");
		for (int i = 0; i < properties.getMaxFails(); i++) {
			// maxFails wrong passwords lock the account, and then the correct password fails as
			// well.
			fails(login("admin", "wrong", 0));
		}
		fails(login("admin", "admin123", 0));
		// The token obtained before the lock still works, so unlock clears the caller's own
		// counter.
		text(post("/user/unlock").header("X-Authorization-access-token", token));
		text(login("admin", "admin123", 0));
	}

	@Test
	void contexts() {
		String token = signIn("user");
		assertEquals("1", call(json("/user/context?username=admin", "", token), true).at("/user/id").asText());
		for (String part : List.of("tenant", "org", "position", "role")) {
			// The seeded ids are the part's first letter plus "1", such as t1 or o1.
			assertEquals(part.charAt(0) + "1", call(json("/user/" + part + "/context?username=user", "", token), true).at("/" + part + "/id").asText());
		}
		fails(json("/user/context?username=user", "", token).header("X-Authorization-tenantid", "t2"));
		var context = json("/user/context/default", "", token);
		text(context);
		store.user("user").put("org", "o2");
		// The cache made by the previous call still holds o1 after the user map changed.
		assertEquals("o1", call(context, true).at("/org/id").asText());
		text(json("/user/remove/auto/cache", List.of("org"), token));
		// After the org part is removed, it is rebuilt from the user map, which now holds the
		// plain string o2.
		assertEquals("o2", call(context, true).get("org").asText());
		assertEquals("o2", call(json("/user/cleanTokenCache", token, token), true).get("org").asText());
		store.user("user").put("org", Map.of("id", "o1"));
		text(context);
		// cleanUserCache returns each removed cache under its access token.
		assertEquals("o1", call(json("/user/cleanUserCache", "user", token), true).at("/" + token + "/org/id").asText());
	}

	@Test
	void passwordCheckAndEncryption() {
		String token = signIn("user");
		assertEquals("false", text(json("/user/validation/password", Map.of("account", "user", "password", "x"), token)));
		properties.getEncrypt().setEnabled(true);
		// With encryption on, the password must arrive as the client-encrypted text that decrypts
		// to the stored password.
		assertEquals("true", text(json("/user/validation/password", Map.of("account", "user", "password", "apVnQsqg6Bl2Z5FNpbKZev=="), token)));
		properties.getEncrypt().setEnabled(false);
	}

	@Test
	void captcha() {
		assertTrue(call(json("/user/captcha", Map.of("captchaType", "blockPuzzle")), true).hasNonNull("token"));
		fails(json("/user/captcha/check", Map.of("captchaType", "blockPuzzle", "token", "x", "pointJson", "y")));
		properties.setCaptchaOpen(true);
		// With captcha enabled, a login without a captcha is refused.
		fails(login("user", "user123", 0));
		properties.setCaptchaOpen(false);
	}

	@Test
	void phoneLogin() {
		String requestId = text(get("/user/phone/captcha?phone=13800000002"));
		var login = post("/user/login/phone/apply?mobile=13800000002&requestId=" + requestId + "&phoneCaptcha=" + store.peek("code:login:13800000002:" + requestId));
		text(login);
		// The phone code was consumed by the first login, so repeating it fails.
		fails(login);
		text(get("/user/send/login/captcha?mobile=13800000001"));
		// Without a requestId, the code is read back through the "null" key suffix.
		text(post("/user/login/phone/apply?mobile=13800000001&phoneCaptcha=" + sent("login:13800000001")));
	}

	@Test
	void registerAndPasswords() {
		assertEquals("Security", call(get("/user/system"), true).get("name").asText());
		// Each flow reads its code back under its own scope: register, forget, tenant or
		// tenant-forget.
		text(get("/user/send/sms?mobile=1&forget=false"));
		var register = json("/user/register", Map.of("account", "li", "password", "1", "mobile", "1", "email", "li@x", "captcha", sent("register:1")));
		text(register);
		// Registering the same account again fails.
		fails(register);
		assertEquals("li", call(get("/user/register/get?mobile=li@x"), true).get("account").asText());
		text(json("/user/register/change/passwd", Map.of("account", "li", "oldPassword", "1", "newPassword", "2")));
		text(get("/user/send/sms?mobile=1&forget=true"));
		text(json("/user/reset/passwd", Map.of("mobile", "1", "password", "3", "captcha", sent("forget:1"))));
		text(get("/user/send/captcha?email=li@x&forget=true"));
		text(json("/user/reset/passwd/vo", Map.of("email", "li@x", "password", "4", "captcha", sent("forget:li@x"))));
		text(login("li", "4", 0));
		fails(json("/user/reset/passwd/tenant", Map.of("mobile", "1", "password", "5", "captcha", "0")));
		text(get("/user/send/sms/tenant?mobile=2&forget=false"));
		register = json("/user/register", Map.of("account", "w", "password", "1", "mobile", "2", "tenantName", "T", "captcha", sent("tenant:2")));
		properties.setTenantOpen(false);
		// The test expects tenant registration to fail while tenant mode is off and to pass once
		// it is back on.
		fails(register);
		properties.setTenantOpen(true);
		text(register);
		text(get("/user/send/sms/tenant?mobile=2&forget=true"));
		text(json("/user/reset/passwd/tenant", Map.of("mobile", "2", "password", "2", "captcha", sent("tenant-forget:2"))));
	}

	@Test
	void outsideSignIn() {
		// A WeChat login stores the account under the returned login code.
		assertEquals("user", store.<String>peek("login:" + text(json("/user/login/wechat/apply", Map.of("code", "wx-user")))));
		fails(json("/user/login/wechat/apply", Map.of("code", "wx-none")));
		fails(post("/authorize/apply3rd?clientId=x&redirectUri=x").header("Referer", "x"));
		JsonNode authorize = call(get("/user/getAuthorize?source=wechat&url=http://a/").header("Referer", "x"), true);
		String state = authorize.get("state").asText();
		// The platform URL carries the encoded redirect and the new state.
		assertTrue(authorize.get("url").asText().endsWith("redirect_uri=http%3A%2F%2Fa%2F&state=" + state));
		var login = json("/user/authorizeLogin", Map.of("source", "wechat", "code", "wx-user", "state", state)).header("Referer", "x");
		text(login);
		// The state was consumed, so the second platform login fails.
		fails(login);
		String token = signIn("user");
		String apply = "/authorize/apply3rd?clientId=demo&redirectUri=http://localhost:9000";
		// The referer must also belong to the client's address.
		fails(post(apply).header("Referer", "http://evil"));
		// A redirect that only starts with the address text is refused.
		fails(post(apply + ".evil").header("Referer", "http://localhost:9000"));
		login = json("/authorize/loginStateApply3rd", Map.of("access_token", token, "state", text(post(apply).header("Referer", "http://localhost:9000"))));
		String redirect = text(login);
		// The 3rd-party state works once only.
		fails(login);
		var info = post("/user/getUserInfo?code=" + redirect.split("code=")[1]).header("X-Authorization-access-token", token);
		assertEquals("user", call(info, true).get("account").asText());
		// The app code works once only.
		fails(info);
	}
}
