/*
 * Validating with the default group needs only a non-blank access_token, while Group1 also
 * requires paramKey; simply and attributedKey are never checked.
 */
package com.lc.ibps.cloud.oauth.entity;

import javax.validation.constraints.NotBlank;
import javax.validation.groups.Default;

import com.lc.ibps.base.framework.constraint.ValidationGroup;

import lombok.Data;

@Data
public class SwitchVo {
	@NotBlank(groups = {Default.class, ValidationGroup.Group1.class})
	private String access_token;
	@NotBlank(groups = ValidationGroup.Group1.class)
	private String paramKey;
	private boolean simply;
	private String attributedKey;
}
