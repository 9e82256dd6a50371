package com.lc.ibps.cloud.oauth.stub;

import org.springframework.stereotype.Component;

import lombok.extern.slf4j.Slf4j;

/** 替身：短信和邮件网关，只把消息写进日志。 */
@Slf4j
@Component
public class MessageGateway {

	public void send(String to, String text) {
		log.info("{}: {}", to, text);
	}
}
