/*
 * Stand-in for the dhaval2404 ImagePicker library's screen; see ImagePicker. The camera's answer
 * is the picture it puts in the result's "data" extra; the picker's is the Uri it returns. The
 * picture is written as a JPEG in the cache, at lower quality until it is under the size asked.
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The camera is asked with no EXTRA_OUTPUT, so its answer is the small thumbnail it puts in
 * "data", where the library has it write a full-size file; a failure gives RESULT_CANCELED, where
 * the library returns an error result with a message.
 */
public class ImagePickerActivity extends Activity {

    private static final int REQUEST_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent ask;
        if (getIntent().getBooleanExtra(ImagePicker.EXTRA_CAMERA_ONLY, false)) {
            ask = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        startActivityForResult(ask, REQUEST_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri saved = null;
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            try {
                saved = save(picture(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (saved != null) {
            setResult(RESULT_OK, new Intent().setData(saved));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap picture(Intent data) throws Exception {
        if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            return (Bitmap) data.getExtras().get("data");
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private Uri save(Bitmap bitmap) throws Exception {
        long maxBytes = getIntent().getLongExtra(ImagePicker.EXTRA_MAX_KB, 0) * 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (maxBytes > 0 && out.size() > maxBytes && quality > 0);
        File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return Uri.fromFile(file);
    }
}
