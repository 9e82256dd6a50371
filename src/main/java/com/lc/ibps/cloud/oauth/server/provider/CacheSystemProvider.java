package com.lc.ibps.cloud.oauth.server.provider;

import org.springframework.web.bind.annotation.RestController;

/** 系统参数缓存提供者。 */
@RestController
public class CacheSystemProvider implements ICacheSystemService {
}
