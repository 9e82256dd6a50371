package com.lc.ibps.cloud.oauth.server;

import com.lc.ibps.cloud.entity.APIResult;

import java.util.stream.Collectors;

import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/** 把所有失败作为APIResult返回。 */
@RestControllerAdvice
public class ExceptionAdvice {

	@ExceptionHandler(Exception.class)
	public APIResult<Void> handle(Exception e) {
		APIResult<Void> result = new APIResult<>();
		result.setState(500);
		result.setMessage(e instanceof BindException b ? b.getFieldErrors().stream()
				.map(f -> f.getField() + ": " + f.getDefaultMessage()).collect(Collectors.joining(", ")) : e.getMessage());
		return result;
	}
}
