/*
 * Wraps a response payload with a state that defaults to 200 and an optional message;
 * ExceptionAdvice sets 500.
 */
package com.lc.ibps.cloud.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class APIResult<T> {
	private int state = 200;
	private String message;
	private T data;

	public APIResult(T data) {
		this.data = data;
	}
}
