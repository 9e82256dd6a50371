/*
 * Declares the HTTP contract for self-service registration and password recovery. It covers
 * reading system settings and the user and tenant registration switches, looking up registration
 * data by mobile, registering, changing or resetting a password, and sending SMS, email or login
 * captchas. @Validated on the interface lets the @NotBlank checks on the mobile parameters run as
 * method validation. RegDataPo bodies are validated by group: ValidationGroup.Create for /register
 * and ValidationGroup.Update for the reset endpoints, so which field constraints apply depends on
 * the endpoint called. The two resetPasswd overloads share a Java name but map to separate paths,
 * /reset/passwd and /reset/passwd/vo, and take different body types.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.base.framework.constraint.ValidationGroup;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.register.persistence.entity.RegDataPo;
import com.lc.ibps.register.vo.ChangePasswdVo;
import com.lc.ibps.register.vo.ResetPasswordVo;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The /user prefix is also used by IUserService, so every path declared here is joined to the same
 * prefix as the paths declared there. The two interfaces currently declare disjoint paths, for
 * example /user/send/sms here and /user/phone/captcha there, and a new path must keep them apart.
 */
@RestController
@RequestMapping("/user")
@Validated
public interface IRegService {

	/**
	 * 获取系统配置信息
	 * 
	 * @return
	 */
	@RequestMapping(value = "/system", method = RequestMethod.GET)
	APIResult<Map<String, Object>> systemInfo();

	/**
	 * 用户注册是否开启
	 * 
	 * @return
	 */
	@RequestMapping(value = "/open", method = RequestMethod.GET)
	APIResult<Boolean> open();

	/**
	 * 租户注册是否开启
	 * 
	 * @return
	 */
	@RequestMapping(value = "/open/tenant", method = RequestMethod.GET)
	APIResult<Boolean> openTenant();

	/**
	 * 根据手机号或者邮箱获取注册信息
	 * 
	 * @return
	 */
	@RequestMapping(value = "/register/get", method = RequestMethod.GET)
	APIResult<RegDataPo> get(@RequestParam(name = "mobile", required = true) String mobile);

	/**
	 * 修改密码
	 * 
	 * @param changePasswdVo
	 * @return
	 */
	@RequestMapping(value = "/register/change/passwd", method = RequestMethod.POST)
	APIResult<Void> changePassword(@RequestBody(required = true) @Valid ChangePasswdVo changePasswdVo);

	/**
	 * 用户注册
	 * 
	 * <pre>
	 * 1、用户注册。
	 * 2、发送注册验证码（是系统安全控制配置可选的）。
	 * 3、注册邮箱验证（是系统安全控制配置可选的）。
	 * 4、创建注册完成后返回邮箱链接地址（是系统安全控制配置可选的）。
	 * </pre>
	 * 
	 * @param regData
	 * @return
	 */
	@RequestMapping(value = "/register", method = RequestMethod.POST)
	APIResult<Void> register(@RequestBody(required = true) @Validated(ValidationGroup.Create.class) RegDataPo regData);

	/**
	 * <h1>重置密码用户使用</h1>。
	 * 
	 * 公开接口（跳过安全认证）。
	 * 
	 * 流程：
	 * 
	 * 1、清理忘记密码验证码的缓存。 2、重置用户密码为手机号密码。
	 * 
	 * @param regData
	 * @return
	 */
	@RequestMapping(value = "/reset/passwd", method = RequestMethod.POST)
	APIResult<Void> resetPasswd(
			@RequestBody(required = true) @Validated(ValidationGroup.Update.class) RegDataPo regData);

	/**
	 * 忘记密码后重置密码
	 * @param resetPasswordVo
	 * @return
	 */
	@RequestMapping(value = "/reset/passwd/vo", method = RequestMethod.POST)
	APIResult<Void> resetPasswd(
			@RequestBody(required = true) @Validated(ValidationGroup.Update.class) ResetPasswordVo resetPasswordVo);
	
	/**
	 * Tenant counterpart of /reset/passwd. It takes the same required RegDataPo body, validated
	 * with the Update group, but is mapped to /reset/passwd/tenant. Its matching sender,
	 * /send/sms/tenant, takes only mobile and forget, with no requestId or captcha parameters.
	 */
	@RequestMapping(value = "/reset/passwd/tenant", method = RequestMethod.POST)
	APIResult<Void> resetPasswdTenant(
			@RequestBody(required = true) @Validated(ValidationGroup.Update.class) RegDataPo regData);

	/**
	 * 发送手机验证码。
	 * 
	 * @param requestId
	 * @param mobile
	 * @param forget
	 * @param bindOrNot
	 * @param captchaType
	 * @param captcha
	 * @return
	 */
	@RequestMapping(value = "/send/sms", method = RequestMethod.GET)
	APIResult<Void> sendSms(@RequestParam(name = "requestId", required = false) String requestId,
			@NotBlank(message = "{com.lc.ibps.user.mobile}") @RequestParam(name = "mobile", required = true) String mobile,
			@RequestParam(name = "forget", required = true) boolean forget,
			@RequestParam(name = "bindOrNot", required = false, defaultValue = "true") boolean bindOrNot,
			@RequestParam(name = "captchaType", required = false) String captchaType,
			@RequestParam(name = "captcha", required = false) String captcha);

	/**
	 * 发送登录验证码。
	 * 
	 * @param requestId
	 * @param mobile
	 * @param captchaType
	 * @param captcha
	 * @return
	 */
	@RequestMapping(value = "/send/login/captcha", method = RequestMethod.GET)
	APIResult<Void> sendLoginCaptcha(@RequestParam(name = "requestId", required = false) String requestId,
			@RequestParam(name = "mobile", required = true) String mobile,
			@RequestParam(name = "captchaType", required = false) String captchaType,
			@RequestParam(name = "captcha", required = false) String captcha);

	/**
	 * 发送邮件或手机验证码
	 * 
	 * @param mobile
	 * @param email
	 * @param forget
	 *            是否更新邮箱或手机
	 * @return
	 */
	@RequestMapping(value = "/send/captcha", method = RequestMethod.GET)
	APIResult<Void> sendCaptcha(@RequestParam(name = "mobile", required = false) String mobile,
			@RequestParam(name = "email", required = false) String email,
			@RequestParam(name = "forget", required = true) boolean forget);

	/**
	 * 发送手机验证码。
	 * 
	 * @param mobile
	 * @param forget
	 * @return
	 */
	@RequestMapping(value = "/send/sms/tenant", method = RequestMethod.GET)
	APIResult<Void> sendSmsTenant(
			@NotBlank(message = "{com.lc.ibps.user.mobile}") @RequestParam(name = "mobile", required = true) String mobile,
			@RequestParam(name = "forget", required = true) boolean forget);

}
