package com.lc.ibps.cloud.oauth.entity;

/** 获取AccessToken的参数，字段同授权参数。 */
public class AccessTokenVo extends AuthorizeVo {
}
