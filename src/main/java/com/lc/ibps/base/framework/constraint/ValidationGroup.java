package com.lc.ibps.base.framework.constraint;

/** 校验分组。 */
public interface ValidationGroup {
	interface Create {
	}

	interface Update {
	}

	interface Group1 {
	}
}
