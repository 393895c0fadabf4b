package com.drabenia.eqall.provisioning;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

import org.linphone.core.tools.Log;

/**
 * Asks the device camera for a photo and reads the QR code in it. Returns RESULT_OK with the
 * code's text in the "URL" extra, or RESULT_CANCELED when no photo was taken or it holds no code.
 */
public class QRCodeScannerActivity extends AppCompatActivity {
    private static final int TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the camera has already been asked; its result still comes here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO) return;

        String url = null;
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Without an output file the camera returns the photo as a small bitmap in "data".
            url = readQRCode((Bitmap) data.getExtras().get("data"));
        }
        if (url != null) {
            setResult(RESULT_OK, new Intent().putExtra("URL", url));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The text of the QR code in the photo, or null when there is none.
     */
    private String readQRCode(Bitmap photo) {
        if (photo == null) return null;
        int width = photo.getWidth();
        int height = photo.getHeight();
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image =
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            Log.w("[QR Code] No QR code read from the photo: " + e);
            return null;
        }
    }
}
