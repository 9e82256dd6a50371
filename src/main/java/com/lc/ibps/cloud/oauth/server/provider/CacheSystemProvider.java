/*
 * Registers an ICacheSystemService implementation as a REST controller bean; it declares no
 * members of its own.
 */
package com.lc.ibps.cloud.oauth.server.provider;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class CacheSystemProvider implements ICacheSystemService {
}
