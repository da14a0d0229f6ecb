package com.renletro.callback;

/**
 * Progress of a print job.
 */
public interface PrintCallback {

    void onStart();

    void onFinish();

    /** code -40002 out of paper, -40003 overheat, -40005 other error */
    void onError(int code, String msg);
}
