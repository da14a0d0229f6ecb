package com.tormerix.base.application;

import android.content.Context;

/**
 * Base of the terminal services, holding the Android context they run in.
 */
public class BaseService {

    /**
     * Never assigned in this class, so it stays null until a subclass sets it.
     */
    protected Context androidContext;
}
