/*
 * Holds registration and reset input: the Create group requires account, password, mobile and
 * captcha, while Update drops account; name, email and tenantName are always optional, and a
 * non-blank tenantName switches registration to the tenant path.
 */
package com.lc.ibps.register.persistence.entity;

import javax.validation.constraints.NotBlank;

import com.lc.ibps.base.framework.constraint.ValidationGroup.Create;
import com.lc.ibps.base.framework.constraint.ValidationGroup.Update;

import lombok.Data;

@Data
public class RegDataPo {
	@NotBlank(groups = Create.class)
	private String account;
	@NotBlank(groups = {Create.class, Update.class})
	private String password;
	private String name;
	@NotBlank(groups = {Create.class, Update.class})
	private String mobile;
	private String email;
	@NotBlank(groups = {Create.class, Update.class})
	private String captcha;
	private String tenantName;
}
