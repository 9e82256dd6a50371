/*
 * Requires only a non-blank code, the single field this request carries.
 */
package com.lc.ibps.cloud.oauth.entity;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class LoginWechatVo {
	@NotBlank
	private String code;
}
