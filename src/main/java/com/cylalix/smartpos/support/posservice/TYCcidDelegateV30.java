package com.cylalix.smartpos.support.posservice;

/**
 * V30 posservice的CCID命令回调
 */
public abstract class TYCcidDelegateV30 extends TYCcidDelegate {
}
