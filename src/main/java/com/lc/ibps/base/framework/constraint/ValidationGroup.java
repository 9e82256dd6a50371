/*
 * Marker interfaces used as Bean Validation groups to choose which constraints apply.
 */
package com.lc.ibps.base.framework.constraint;

public interface ValidationGroup {
	interface Create {
	}

	interface Update {
	}

	interface Group1 {
	}
}
