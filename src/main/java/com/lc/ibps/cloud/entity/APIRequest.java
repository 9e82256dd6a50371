/*
 * Carries string request parameters, with paging that defaults to page 1 and 20 rows per page.
 */
package com.lc.ibps.cloud.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class APIRequest {
	private Map<String, String> parameters = new HashMap<>();
	private int pageNo = 1;
	private int limit = 20;
}
