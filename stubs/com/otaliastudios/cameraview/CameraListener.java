package com.otaliastudios.cameraview;

/**
 * Stand-in for the camera library's listener: gets each captured picture as JPEG bytes, on the
 * main thread.
 */
public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {
    }
}
