/*
 * Neither mobile nor email is required; RegProvider uses email when it is non-blank and mobile
 * otherwise, and captcha and password are required only under Update.
 */
package com.lc.ibps.register.vo;

import javax.validation.constraints.NotBlank;

import com.lc.ibps.base.framework.constraint.ValidationGroup.Update;

import lombok.Data;

@Data
public class ResetPasswordVo {
	private String mobile;
	private String email;
	@NotBlank(groups = Update.class)
	private String captcha;
	@NotBlank(groups = Update.class)
	private String password;
}
