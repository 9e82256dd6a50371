/*
 * Empty interface with no members.
 */
package com.lc.ibps.cloud.provider;

public interface CacheSystemGenericProvider {
}
