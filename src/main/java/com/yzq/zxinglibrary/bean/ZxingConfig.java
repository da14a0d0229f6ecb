package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

/** Options of a scan, passed to CaptureActivity in the extra "zxingConfig". */
public class ZxingConfig implements Serializable {
    /** false: QR codes only. */
    private boolean decodeBarCode = true;
    /** false: only the square in the middle of the frame is decoded. */
    private boolean fullScreenScan = true;
    /** -1: the default (back) camera. */
    private int cameraId = -1;

    public boolean isDecodeBarCode() {
        return decodeBarCode;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Passed to Camera.open. Every negative value, not only -1, opens the default camera.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
