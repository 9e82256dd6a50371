/*
 * Reuses every AuthorizeVo field and its non-blank code constraint unchanged.
 */
package com.lc.ibps.cloud.oauth.entity;

public class AccessTokenVo extends AuthorizeVo {
}
