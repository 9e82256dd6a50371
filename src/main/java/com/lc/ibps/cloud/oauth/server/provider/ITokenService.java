package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.base.framework.constraint.ValidationGroup;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.SwitchVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.entity.TokenParamVo;
import com.lc.ibps.cloud.oauth.entity.TokenVo;

import javax.validation.Valid;
import javax.validation.groups.Default;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 授权验证服务。
 * 
 */
@RestController
@RequestMapping("/authentication")
@Validated
public interface ITokenService {

	/**
	 * 获取AccessToken。
	 * 
	 * @param accessTokenVo
	 *            <pre>
	 *  code : 授权码。
	 *  sessionId : 访问方会话号。
	 *  entradaIp : 访问方IP地址。如果有多次转发机制，多个IP地址用逗号分隔。
	 *           访问方的地址不会从缓存中获取IP地址，防止出现外部攻击伪造IP欺骗。
	 *  modulePrefix : 该token关联时逻辑模块前缀，用于区分层次化系统中的模块，如果为空不参与关联。
	 *  tags :  附加标签，多个用逗号分隔
	 * </pre>
	 * @param singleTag
	 * @return
	 */
	@RequestMapping(value = "/apply", method = RequestMethod.POST)
	APIResult<TokenEntity> accessToken(@RequestBody(required = true) @Valid AccessTokenVo accessTokenVo, @RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag);
	
	/**
	 * 校验access_token是否是合法的。
	 * 
	 * @param access_token
	 * <pre>
	 * 	模块令牌，获取时提供
	 * </pre>
	 * @return
	 * <pre>
	 * 	token的有效期限（秒）。
	 * </pre>
	 */
	@RequestMapping(value = "/verify", method = RequestMethod.POST)
	APIResult<String> verify(@RequestParam(name = "access_token", required = true) String access_token);
	
	/**
	 * <h1>校验模块token内容和授权</h1>。
	 * 
	 * @param access_token
	 * 授权token
	 * @param needContext
	 * 语境内容，以json格式返回。包含包括用户相关（user，irg，role,pos）。
	 * 为true时参数lightContext无作用；为false时参数lightContext才生效
	 * @param lightContext
	 *  发起标签内容，以json格式返回
	 * @param tenantId
	 * 租户ID，可控查询某一个租户下用户信息
	 * @return
	 */
	@RequestMapping(value = "/verify/default", method = RequestMethod.POST)
	APIResult<String> verify(@RequestParam(name = "access_token", required = true) String access_token, @RequestParam(name = "needContext", required = false, defaultValue="false") boolean needContext,
			@RequestParam(name = "lightContext", required = false, defaultValue="false") boolean lightContext, @RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId);
	

	/**
	 * 切换到其他用户权限并生成新的Token.
	 * 
	 * 注:直接切换到权限，不受切换原则的限制。
	 * 
	 * @param switchVo
	 * <pre>
	 * 如果是{@link SwitchVo#getSimply()}为true，则paramKey的值是用户ID值；
	 * 否则paramKey为用户ID的属性键名称，可以支持{@link SwitchVo#getAttributedKey()}实现复杂运算。
	 * </pre>
	 * @param singleTag
	 * 是否单点标记，跟通过token实例化的ClientEntryMOdel的tag值作比较。
	 * 如果一样说明是同一调用来源，再提取单点登录前的权限信息。
	 * @return 下一级权限的Token实体。
	 */
	@RequestMapping(value = "/switch", method = RequestMethod.POST)
	APIResult<TokenEntity> switchUser(@RequestBody(required = true) @Validated(ValidationGroup.Group1.class) SwitchVo switchVo, @RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag);

	/**
	 * 解除切换用户生成的Token，并恢复上一次令牌。
	 * 
	 * @param switchVo
	 * <pre>
	 * 1、如果该token是反切的token，直接从缓存中取出原token。
	 * 2、如果该token不是反切的token并且上一级token有效。
	 *       从当前token从新获取一个反切token返回。
	 * </pre>
	 * @param singleTag
	 * 是否单点标记，跟通过token实例化的ClientEntryMOdel的tag值作比较。
	 * 如果一样说明是同一调用来源，再提取单点登录前的权限信息。
	 * @return
	 */
	@RequestMapping(value = "/switch/exit", method = RequestMethod.POST)
	APIResult<TokenEntity> exitSwitchUser(@RequestBody(required = true) @Validated(Default.class) SwitchVo switchVo, @RequestHeader(name = "X-Authorization-single-tag", required = false, defaultValue = "") String singleTag);
	
	/**
	 * 
	 * <h1>获取token列表</h1>
	 * 
	 * @param access_token
	 * @param access_token2
	 * @param request 参数
	 * <pre>
	 * 如果用户为空，获取系统有效的token。
	 * 如果为系统管理员，返回所有token或者某用户的token。
	 * 如果不是系统管理员，返回用户自己的token列表。
	 * </pre>
	 * @return
	 */
	@RequestMapping(value = "/query", method = RequestMethod.POST)
	APIResult<APIPageList<TokenVo>> query(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestBody(required = true) APIRequest request);

	/**
	 * 删除Token信息。
	 * 
	 * @param access_token
	 *            登录操作用户令牌Id
	 * @param access_token2
	 *            登录操作用户令牌Id
	 * @param tokenParamVo
	 * @return
	 */
	@RequestMapping(value = "/remove", method = RequestMethod.POST)
	APIResult<Void> remove(@RequestHeader(name = "X-Authorization-access_token", required = false) String access_token, @RequestHeader(name = "X-Authorization-access-token", required = false) String access_token2, @RequestBody(required = true) TokenParamVo tokenParamVo);

}
