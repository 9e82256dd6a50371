package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.base.core.config.EncryptConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.CaptchaVo;
import com.lc.ibps.cloud.oauth.entity.LoginThirdPartyVo;
import com.lc.ibps.cloud.oauth.entity.LoginVo;
import com.lc.ibps.cloud.oauth.entity.LoginWechatVo;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户验证服务。
 *
 */
@RestController
@RequestMapping("/user")
@Validated
public interface IUserService {

	/**
	 * 用户登录
	 * 
	 * @param loginVo
	 *            <pre>
	 *  account : 登录帐号
	 *  password : 登录密码。未加密的原始密码。
	 *  loginType : 是否系统用户。
	 *  		0：非系统用户，Oauth，仅开启第三方登录；
	 *  		1：系统用户，用于系统管理员管理系统的用户。
	 * </pre>
	 * @return
	 */
	@RequestMapping(value = "/login/apply", method = RequestMethod.POST)
	APIResult<String> login(@RequestBody(required = true) @Valid LoginVo loginVo);
	
	/**
	 * 通过手机号登录
	 * @param requestId
	 * @param phone
	 * @param phoneCaptcha
	 * @return
	 */
	@RequestMapping(value = "/login/phone/apply", method = RequestMethod.POST)
	APIResult<String> loginByPhone(@RequestParam(name = "requestId", required = false) String requestId,
			@NotBlank(message = "{com.lc.ibps.user.mobile}") @RequestParam(name = "mobile") String phone,
			@RequestParam(name = "phoneCaptcha") String phoneCaptcha);
	
	/**
	 * 微信登录
	 * @param wechatVo
	 * @return
	 */
	@RequestMapping(value = "/login/wechat/apply", method = RequestMethod.POST)
	APIResult<String> loginByWechat(@RequestBody(required = true) @Valid LoginWechatVo wechatVo);
	
	/**
	 * 用户退出登陆。
	 * 
	 * @param access_token
	 *            登录令牌
	 * @return
	 */
	@RequestMapping(value = "/logout", method = RequestMethod.POST)
	APIResult<String> logout(@RequestParam(name = "access_token", required = true) String access_token);
	
    /**
     * <h1>获取验证码图片和token</h1>.
     *
     * @param captchaVo
     * @return
     */
    @RequestMapping(value = "/captcha", method = RequestMethod.POST)
    APIResult<Object> captcha(@RequestBody(required = true) CaptchaVo captchaVo);

    /**
     * <h1>校验验证码</h1>.
     *
     * @param captchaVo
     * @return
     */
    @RequestMapping(value = "/captcha/check", method = RequestMethod.POST)
    APIResult<Object> captchaCheck(@RequestBody(required = true) CaptchaVo captchaVo);

    /**
     * <h1>发送手机验证码</h1>.
     *
     * @param requestId
     * @param phone
     * @return
     */
    @RequestMapping(value = "/phone/captcha", method = RequestMethod.GET)
    APIResult<String> phoneCaptcha(@RequestParam(name = "requestId", required = false) String requestId, @RequestParam(name = "phone", required = true) String phone);
    
    /**
     * <h1>是否开启验证码</h1>.
     *
     * @param requestId
     * @return
     */
    @RequestMapping(value = "/captcha/open", method = RequestMethod.GET)
    APIResult<Boolean> captchaOpen(@RequestParam(name = "requestId", required = false) String requestId);
    
    /**
     * <h1>获取前端的加密设置</h1>.
     *
     * @return
     */
    @RequestMapping(value = "/client/encrypt/get", method = RequestMethod.GET)
    APIResult<EncryptConfig> getClientEncrypt();
    
    /**
	 * 用户解锁
	 * 
	 * @return
	 */
	@RequestMapping(value = "/unlock", method = RequestMethod.POST)
	APIResult<Void> unlock(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2);
    
    
    /**
	 * <h1>当前用户移除登录信息在存储的缓存</h1>。移除修改的登录信息就会重新加载到当前session中（登录用）
	 * 
	 * @param cacheKeys
	 * 当前用户移除哪些缓存，可支持多个缓存的移除。
	 * 目前支持
	 * <pre>
	 * org-当前登录用户修改了组织信息，保持session中的组织信息重新生成。具体参照OrgUserContext类
	 * </pre>
	 * @return
	 */
	@RequestMapping(value = "/remove/auto/cache", method = RequestMethod.POST)
	APIResult<Void> removeAutoCache(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestBody(required = true) String[] cacheKeys);
	 
	/**
	 * <h1>获取用户上下文信息</h1>。
	 * 
	 * @param username
	 * @return
	 */
	@RequestMapping(value = "/context", method = RequestMethod.POST)
	APIResult<Map<String, Object>> context(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId, @RequestParam(name = "username", required = true) String username);

	/**
	 * <h1>获取租户上下文信息</h1>。
	 * 
	 * @param username
	 * @return
	 */
	@RequestMapping(value = "/tenant/context", method = RequestMethod.POST)
	APIResult<Map<String, Object>> tenantContext(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId, @RequestParam(name = "username", required = true) String username);
	

	/**
	 * <h1>获取组织上下文信息</h1>。
	 * 
	 * @param username
	 * @return
	 */
	@RequestMapping(value = "/org/context", method = RequestMethod.POST)
	APIResult<Map<String, Object>> orgContext(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId, @RequestParam(name = "username", required = true) String username);

	/**
	 * <h1>获取岗位上下文信息</h1>。
	 * 
	 * @param username
	 * @return
	 */
	@RequestMapping(value = "/position/context", method = RequestMethod.POST)
	APIResult<Map<String, Object>> positionContext(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId, @RequestParam(name = "username", required = true) String username);

	/**
	 * <h1>获取角色上下文信息</h1>。
	 * 
	 * @param username
	 * @return
	 */
	@RequestMapping(value = "/role/context", method = RequestMethod.POST)
	APIResult<Map<String, Object>> roleContext(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId, @RequestParam(name = "username", required = true) String username);

	
	/**
	 * <h1>获取用户上下文信息</h1>。 （为默认存储模式添加的context方法）
	 */
	@RequestMapping(value = "/context/default", method = RequestMethod.POST)
	APIResult<Map<String, Object>> context(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId);
	
	/**
	 * 清理指定token的缓存信息。
	 * 
	 *
	 * @param token
	 * @return
	 */
	@RequestMapping(value = "/cleanTokenCache", method = RequestMethod.POST)
	APIResult<Map<String, Object>> cleanTokenCache(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestBody(required = true) String token);

	/**
	 * 清理用户的缓存信息。
	 * 
	 * @param user
	 * @return
	 */
	@RequestMapping(value = "/cleanUserCache", method = RequestMethod.POST)
	APIResult<Map<String, Object>> cleanUserCache(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestBody(required = true) String user);

	/**
	 * 校验用户密码。
	 * 
	 * @param access_token
	 * @param access_token2
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/validation/password", method = RequestMethod.POST)
	APIResult<Boolean> validPass(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestBody(required = true) @Valid LoginVo request);
    
	/**
	 * A GET endpoint that needs a Referer header plus source and url query parameters, all three
	 * mandatory. Spring rejects a call lacking any of them with a missing header or parameter
	 * error before the implementation runs. It returns a map of string pairs wrapped in APIResult,
	 * not a bare string like the login endpoints.
	 */
	@RequestMapping(value = "/getAuthorize", method = RequestMethod.GET)
	APIResult<Map<String, String>> getAuthorize(@RequestHeader(name = "Referer", required = true) String referer, @RequestParam(name = "source", required = true) String source, @RequestParam(name = "url", required = true) String url);
    
	@RequestMapping(value = "/authorizeLogin", method = RequestMethod.POST)
	APIResult<String> authorizeLogin(@RequestHeader(name = "Referer", required = true) String referer, @RequestBody(required = true) @Valid LoginThirdPartyVo loginThirdPartyVo);
	
	/**
	 * Uses the same pair of optional token headers as the other token-bound endpoints and a
	 * mandatory code query parameter. It has no request body although it is a POST, and it returns
	 * a map of string pairs.
	 */
	@RequestMapping(value = "/getUserInfo", method = RequestMethod.POST)
	APIResult<Map<String, String>> getUserInfo(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestParam(name = "code", required = true) String code);
    
    
    
}
