package com.google.zxing.decoding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the copied-in ZXing capture code's DecodeThread (not served by a registry). Its handler decodes each preview frame it is sent and answers the scan
 * screen's handler with the screen's R.id.decode_succeeded (the Result) or R.id.decode_failed, as
 * the copied-in code did; a message without a frame (R.id.quit) ends the thread.
 */
public class DecodeThread extends Thread {
    private final Handler resultHandler;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(Handler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet,
            ResultPointCallback resultPointCallback) {
        this.resultHandler = resultHandler;
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
    }

    /** Waits until the thread runs. */
    public Handler getHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.obj instanceof byte[]) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else {
                    Looper.myLooper().quit();
                }
            }
        };
        ready.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame.
        } finally {
            reader.reset();
        }
        int what = id(result != null ? "decode_succeeded" : "decode_failed");
        Message.obtain(resultHandler, what, result).sendToTarget();
    }

    /** The scan screen's message id of that name. */
    private static int id(String name) {
        Context context = CameraManager.get().getContext();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
