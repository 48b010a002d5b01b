/*
 * Robolectric tests that drive the bill cropper directly. open() starts it with the caller extras
 * "type", "id" and "field_id", and each test taps one of its buttons. The gallery test catches the
 * pick intent, answers it with a small PNG served from a registered content URI, and then crops.
 * It expects the crop to be written to a non-empty file named after "id", with "field_id" passed
 * back. The cancel test expects only a cancelled result and a finishing screen.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melrodex.android.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bill cropper: a gallery pick is cropped, saved, and its path handed back in "file" with the
 * caller's own extras; cancelling hands nothing back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageCropperActivityTest {

    private ImageCropperActivity open() {
        // The "id" value decides the returned file's name (request42.jpg), and field_id 7 must
        // come back unchanged in the result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropperActivity.class)
                .putExtra("type", "image_bill").putExtra("id", "request42").putExtra("field_id", 7);
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // respond before the tests click them.
        return Robolectric.buildActivity(ImageCropperActivity.class, intent).setup().get();
    }

    @Test
    public void galleryPickIsCroppedAndReturnedAsFile() {
        ImageCropperActivity activity = open();
        activity.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The pick is started for a result, so its recorded intent is what receiveResult needs in
        // order to route the answer back to the activity.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40x30 PNG gives the cropper bytes it can decode; registering the stream makes the
        // content URI readable through the activity's resolver.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/bill.png");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        activity.findViewById(R.id.btn_crop).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Checking the file's length proves the crop was actually written, not only named.
        assertTrue(new File(result.getStringExtra("file")).length() > 0);
        assertTrue(result.getStringExtra("file").endsWith("request42.jpg"));
        assertEquals(7, result.getIntExtra("field_id", 0));
    }

    @Test
    public void cancelReturnsNothing() {
        ImageCropperActivity activity = open();
        activity.findViewById(R.id.btn_cancel).performClick();
        // No result intent is checked, only the cancelled code and that the screen closes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
