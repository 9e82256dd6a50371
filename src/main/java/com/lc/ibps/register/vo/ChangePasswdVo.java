/*
 * Requires the account, the current password and the new password, all non-blank, for a password
 * change.
 */
package com.lc.ibps.register.vo;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ChangePasswdVo {
	@NotBlank
	private String account;
	@NotBlank
	private String oldPassword;
	@NotBlank
	private String newPassword;
}
