/*
 * Horizontal alignment of printed content, stored in ContentAttr and parcelled by ordinal.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * 对齐方式
 */
public enum EAlign {
  LEFT, CENTER, RIGHT
}
