package com.lc.ibps.base.core.config;

import lombok.Data;

/** 前端密码加密设置。 */
@Data
public class EncryptConfig {
	private boolean enabled;
	private String key;
}
