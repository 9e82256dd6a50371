/*
 * Pairs one page of results with a total count held separately from that page's size.
 */
package com.lc.ibps.cloud.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class APIPageList<T> {
	private List<T> dataResult;
	private long totalCount;
}
