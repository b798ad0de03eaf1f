package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SoundEffectConstants;
import android.view.View;

import billing.support.FlashMode;
import billing.support.LensFacing;
import shared.device.support.AutoFocusMode;
import shared.device.support.GestureType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the camera library's CameraView, with no camera device behind it: a plain view.
 * While started, takePicture() takes a picture: the image file named by the system property
 * "camera.frame", or else a generated landscape frame (a page with text lines on a desk) of the
 * size the picture size selector picks. Listeners get it as JPEG bytes.
 */
public class CameraView extends View {
    public static final String FRAME_SETTING = "camera.frame";
    private static final List<Size> SIZES = Arrays.asList(new Size(320, 240), new Size(640, 480));

    private final List<CameraListener> listeners = new ArrayList<>();
    private FlashMode flash = FlashMode.OFF;
    private LensFacing facing = LensFacing.BACK;
    private SizeSelector pictureSize;
    private boolean playSounds = true;
    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** Maps a gesture to a camera action; there is no lens to focus here, so taps do nothing. */
    public void mapGesture(GestureType gesture, AutoFocusMode action) {
    }

    public void takePicture() {
        if (!started) return;
        // Plays the view click effect; the library plays the camera shutter sound.
        if (playSounds) playSoundEffect(SoundEffectConstants.CLICK);
        String path = System.getProperty(FRAME_SETTING);
        Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
        if (frame == null) frame = drawFrame();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        final byte[] jpeg = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }

    private Bitmap drawFrame() {
        Size size = pictureSize == null ? SIZES.get(0) : pictureSize.select(SIZES).get(0);
        int w = size.getWidth(), h = size.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF5D5348);
        Paint paint = new Paint();
        // Flash ON only brightens the drawn page; the library sets the device's flash.
        paint.setColor(flash == FlashMode.ON ? 0xFFFAF6EE : 0xFFE0D8C8);
        canvas.drawRect(w * 0.15f, h * 0.1f, w * 0.85f, h * 0.9f, paint);
        paint.setColor(0xFF303030);
        for (float y = h * 0.2f; y < h * 0.75f; y += h * 0.08f) {
            canvas.drawRect(w * 0.22f, y, w * 0.78f, y + h * 0.025f, paint);
        }
        paint.setColor(0xFF1E5AC8);
        canvas.drawCircle(w * 0.7f, h * 0.8f, h * 0.05f, paint);
        return bitmap;
    }

    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
    }

    public void setPictureSize(SizeSelector selector) {
        this.pictureSize = selector;
    }

    public FlashMode getFlash() {
        return flash;
    }

    public void setFlash(FlashMode flash) {
        this.flash = flash;
    }

    /**
     * Always BACK here, as nothing sets facing; the library returns the lens chosen by setFacing
     * or the layout attribute.
     */
    public LensFacing getFacing() {
        return facing;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        started = false;
        listeners.clear();
    }
}
