/*
 * Print density levels, kept in ContentAttr and parcelled by ordinal position.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * 打印灰度（浓度）
 */
public enum EGrayscale {
  LIGHT, NORMAL, DARK
}
