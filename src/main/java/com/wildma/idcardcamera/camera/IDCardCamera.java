package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;

/**
 * Takes a photo of the front or back of an ID card. The result comes back to the activity with the card side as
 * request code and {@link #RESULT_CODE} as result code; {@link #getImagePath} reads the image path from it.
 */
public class IDCardCamera {
    public static final int TYPE_IDCARD_FRONT = 1;
    public static final int TYPE_IDCARD_BACK = 2;
    /**
     * 0x11 (17) marks a saved photo; a cancel comes back as RESULT_CANCELED.
     */
    public static final int RESULT_CODE = 0x11;
    static final String TAKE_TYPE = "take_type";
    static final String IMAGE_PATH = "image_path";

    private final Activity mActivity;

    private IDCardCamera(Activity activity) {
        mActivity = activity;
    }

    public static IDCardCamera create(Activity activity) {
        return new IDCardCamera(activity);
    }

    public void openCamera(int type) {
        Intent intent = new Intent(mActivity, CameraActivity.class);
        intent.putExtra(TAKE_TYPE, type);
        // The side doubles as the request code, so the caller tells front (1) from back (2).
        mActivity.startActivityForResult(intent, type);
    }

    public static String getImagePath(Intent data) {
        // Null when the shot was cancelled, since no data intent comes back then.
        return data == null ? null : data.getStringExtra(IMAGE_PATH);
    }
}
