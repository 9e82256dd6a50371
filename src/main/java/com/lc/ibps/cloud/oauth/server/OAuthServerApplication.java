/*
 * Boots Spring; scanning all of com.lc.ibps also picks up the properties, exception advice and
 * providers held in sibling packages.
 */
package com.lc.ibps.cloud.oauth.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class OAuthServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(OAuthServerApplication.class, args);
	}
}
