/*
 * Shows a back-camera preview on a SurfaceView and takes a photo for each local broadcast that
 * arrives while the screen is in the foreground. onResume opens the camera, raises
 * MinewTagManager.takepicture and registers the receiver, and onPause undoes all three, so
 * broadcasts reach the camera only between those two calls. The preview follows the surface
 * callbacks rather than resume. The JPEG callback writes the photo and then restarts the preview
 * so that the next press can shoot again.
 */
package com.ixrenex.finder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixrenex.finder.minewTag.MinewTagManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A camera preview whose shutter is the tag's button: while it is shown, MinewTag sends the
 * "com.melrelix.takepic" broadcast for each press, and each one saves a JPEG in the app's DCIM
 * folder.
 */
@SuppressWarnings("deprecation")
public class CameraMainActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Null before the first resume, after every pause, and when Camera.open finds no back-facing
     * camera; every use checks it first.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;

    /**
     * Registered only through LocalBroadcastManager, so only broadcasts sent inside this app's
     * process reach it.
     */
    private final BroadcastReceiver mTakePicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCamera != null) {
                // Only the JPEG callback is passed; no shutter or raw picture data is handled.
                mCamera.takePicture(null, null, mJpegCallback);
            }
        }
    };

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Uses the app-specific DCIM folder on external storage, with a file named by the
            // millisecond time at which the callback runs.
            File dir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes the stream even when the write fails; a failure is only
            // printed and that photo is lost.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The preview stops when a picture is taken.
            camera.startPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_main);
        // Only the surface callback is registered here; the camera itself is opened in onResume.
        mHolder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts in surfaceCreated, which follows each resume.
        mCamera = Camera.open();
        // Set together with the receiver registration so that the flag and the receiver cover the
        // same span of time.
        MinewTagManager.takepicture = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mTakePicReceiver,
                new IntentFilter("com.melrelix.takepic"));
    }

    @Override
    protected void onPause() {
        // The flag is cleared and the receiver unregistered before the camera is released, so no
        // later broadcast reaches takePicture on a released camera.
        MinewTagManager.takepicture = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTakePicReceiver);
        if (mCamera != null) {
            // Releasing on every pause frees the camera for other apps; onResume opens it again.
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            // The display must be set before startPreview; an IOException here means the surface
            // cannot be used, and it is only printed.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can exist while the camera is null, for example when Camera.open found no
        // camera.
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After onPause the camera is already released and set to null, so this check keeps
        // stopPreview off a released object.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
