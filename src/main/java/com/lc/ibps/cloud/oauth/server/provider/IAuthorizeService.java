/*
 * Declares the HTTP contract under /authorize for checking authorization codes and the sources
 * that request them. All three endpoints are POST and return an APIResult<String>. /apply and
 * /loginStateApply3rd each take a required JSON body checked with @Valid. /apply3rd instead binds
 * a mandatory Referer header and mandatory clientId and redirectUri query parameters, so Spring
 * rejects a request missing any of them before the implementation runs.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AuthorizeCheckVo;
import com.lc.ibps.cloud.oauth.entity.AuthorizeVo;

import javax.validation.Valid;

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
@Validated
@RestController
@RequestMapping("/authorize")
public interface IAuthorizeService {

	/**
	 * 授权验证
	 * 
	 * 1、判断访问方的授权，如果没有授权码，由配置决定是返回授权码或者自动免授权创建token，如果授权码已经申请过token则直接返回该token。
	 * 2、判断访问方的来源合法性。
	 * 
	 * @param authorizeVo
	 *            <pre>
	 *  code : 授权码。
	 *  sessionId : 访问方会话号。
	 *  entradaIp : 访问方IP地址。如果有多次转发机制，多个IP地址用逗号分隔。
	 *           访问方的地址不会从缓存中获取IP地址，防止出现外部攻击伪造IP欺骗。
	 *  modulePrefix : 该token关联时逻辑模块前缀，用于区分层次化系统中的模块，如果为空不参与关联。
	 *  tags :  附加标签，多个用逗号分隔
	 * </pre>
	 * @return
	 */
	@RequestMapping(value = "/apply", method = RequestMethod.POST)
	APIResult<String> authorize(@RequestBody(required = true) @Valid AuthorizeVo authorizeVo);
	
	/**
	 * <h1>校验授权来源方是否是合法的</h1>。
	 */
	@RequestMapping(value = "/apply3rd", method = RequestMethod.POST)
	APIResult <String> apply3rd(
			@RequestHeader(name = "Referer", required = true) String referer,
			@RequestParam(name = "clientId", required = true) String clientId, 
			@RequestParam(name = "redirectUri", required = true) String redirectUri);
	
	@RequestMapping(value = "/loginStateApply3rd", method = RequestMethod.POST)
	APIResult<String> loginStateApply3rd(@RequestBody(required = true) @Valid AuthorizeCheckVo authorizeCheckVo);
}
