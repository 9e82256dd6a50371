package com.lc.ibps.cloud.oauth.server.provider;

import com.lc.ibps.cloud.provider.CacheSystemGenericProvider;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统参数缓存提供者。
 * 
 */
@RequestMapping("/oauth/cache/system")
@RestController
@Validated
public interface ICacheSystemService extends CacheSystemGenericProvider {

	
}
