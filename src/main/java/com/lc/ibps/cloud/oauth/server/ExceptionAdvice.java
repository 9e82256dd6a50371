/*
 * Turns every exception thrown from the REST controllers into an APIResult with state 500 and a
 * message.
 */
package com.lc.ibps.cloud.oauth.server;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ExceptionAdvice {

	@ExceptionHandler(Exception.class)
	public APIResult<Void> handle(Exception e) {
		APIResult<Void> result = new APIResult<>();
		result.setState(500);
		// A binding failure reports its first field error's most specific code, such as
		// NotBlank.loginVo.account, in place of a text message.
		result.setMessage(e instanceof BindException b ? b.getFieldError().getCodes()[0] : e.getMessage());
		return result;
	}
}
