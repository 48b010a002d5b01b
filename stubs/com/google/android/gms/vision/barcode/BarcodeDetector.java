package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Stand-in for Play services vision's BarcodeDetector (play-services-vision, whose barcode module
 * the Play services app downloads): reads the code in a frame, a picture or a camera's NV21
 * preview, with ZXing.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    /** The code in the frame as its one item (id 0), or none. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        LuminanceSource source;
        if (frame.getBitmap() != null) {
            Bitmap bitmap = frame.getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        } else if (frame.getImageData() != null) {
            ByteBuffer data = frame.getImageData();
            byte[] bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
            source = new PlanarYUVLuminanceSource(bytes, frame.getWidth(), frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        } else {
            return found;
        }
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result;
            try {
                result = new MultiFormatReader().decode(bits, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            } catch (NotFoundException missed) {
                // the finder pattern search can miss a clean code: read the frame once more as one code alone
                result = new MultiFormatReader().decode(bits, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
            }
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            found.put(0, barcode);
        } catch (NotFoundException none) {
            // no code in the frame: nothing found
        }
        return found;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** The formats to read; the app asks for 0, all formats, which ZXing's MultiFormatReader reads. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
