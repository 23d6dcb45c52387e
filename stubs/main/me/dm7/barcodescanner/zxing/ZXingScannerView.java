/*
 * Stand-in for the camera QR scanner view (me.dm7.barcodescanner:zxing is not served, and this
 * machine has no camera). The camera's picture is an image file the host hands in as frame;
 * startCamera decodes it with zxing core and gives the result to the handler, as the camera
 * preview would once it saw the code; stopCamera closes the camera, and a code not yet handed on
 * is dropped.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Collections;

public class ZXingScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    /** The camera's current picture. */
    public static File frame;

    private ResultHandler resultHandler;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        if (frame == null)
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            main.post(() -> resultHandler.handleResult(result));
        } catch (Exception e) {
            Log.w("ZXingScannerView", "no code in the frame: " + e);
        }
    }

    public void stopCamera() {
        main.removeCallbacksAndMessages(null);
    }
}
