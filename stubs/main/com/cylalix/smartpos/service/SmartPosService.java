// Stand-in for the P20L terminal service locator: no P20L terminal exists here, so there is no service to return.
package com.cylalix.smartpos.service;

public class SmartPosService {
    public static IPosService get() {
        return null;
    }
}
