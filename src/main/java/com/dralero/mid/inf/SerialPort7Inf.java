package com.dralero.mid.inf;

/**
 * Device interface handed out by DeviceFactory.
 */
public interface SerialPort7Inf {
}
