package com.cylalix.smartpos.emv.trade;

/**
 * EMV标签常量
 */
public interface Tag {
}
