package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 证书签发请求的主题（generateCSR透传）
 */
public class X500Principal {
}
