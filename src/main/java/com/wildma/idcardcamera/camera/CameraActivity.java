/*
 * Picks a fixed file for each card side in the ID-card cache folder and lets the camera app write
 * into it through a FileProvider URI. On return it reports the path only when the shot succeeded
 * and the file is not empty. Otherwise it finishes with the default result and no data.
 */
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.wildma.idcardcamera.utils.FileUtils;

import java.io.File;

/** Hands the shot to the phone's camera app and returns the image file with {@link IDCardCamera#RESULT_CODE}. */
public class CameraActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private File mImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than TYPE_IDCARD_FRONT, such as 2, names the file idCardBack.jpg. Each
        // new shot of a side overwrites the previous one.
        int type = getIntent().getIntExtra(IDCardCamera.TAKE_TYPE, IDCardCamera.TYPE_IDCARD_FRONT);
        File dir = FileUtils.getCacheDir(this);
        dir.mkdirs();
        mImageFile = new File(dir, (type == IDCardCamera.TYPE_IDCARD_FRONT ? "idCardFront" : "idCardBack") + ".jpg");
        // After the activity is recreated the capture is already running, so only the file path is
        // rebuilt and no second camera intent starts.
        if (savedInstanceState != null) return;
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mImageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both RESULT_OK and a non-empty file are required. When either fails, no result is set
        // and the caller receives RESULT_CANCELED with no data.
        if (resultCode == RESULT_OK && mImageFile.length() > 0) {
            setResult(IDCardCamera.RESULT_CODE, new Intent().putExtra(IDCardCamera.IMAGE_PATH, mImageFile.getAbsolutePath()));
        }
        finish();
    }
}
