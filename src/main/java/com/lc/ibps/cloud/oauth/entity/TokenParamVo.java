/*
 * Carries a list of token strings, left null unless the caller sets it.
 */
package com.lc.ibps.cloud.oauth.entity;

import java.util.List;

import lombok.Data;

@Data
public class TokenParamVo {
	private List<String> tokens;
}
