package com.lc.ibps.cloud.provider;

/** 系统参数缓存提供者的通用接口。 */
public interface CacheSystemGenericProvider {
}
