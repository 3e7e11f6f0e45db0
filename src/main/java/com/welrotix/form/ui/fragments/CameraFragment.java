/*
 * Holds the back camera only between onResume and onPause, and starts the preview once both the
 * camera and the preview surface exist, whichever of the two arrives last. takePicture captures
 * one JPEG, decodes it and passes the bitmap to the host through PictureListener; a failure
 * anywhere along the way reports onCancel instead. The host activity must implement
 * PictureListener and call takePicture itself.
 */
package com.welrotix.form.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.welrotix.utilities.SystemUtils;

import java.io.IOException;

import capture.PictureListener;

/**
 * Shows the back camera's preview and takes one JPEG picture, which goes to the host activity as
 * a bitmap through PictureListener. A camera that cannot be opened, or a picture that cannot be
 * decoded, cancels.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private PictureListener listener;
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement PictureListener.
        listener = (PictureListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Camera.open returns null when the device has no back camera and throws when the
            // camera cannot be opened; either way camera stays null, as onPause or the first start
            // left it.
            camera = Camera.open();
        } catch (RuntimeException e) {
            SystemUtils.Companion.logWithThrowable("Unable to open the camera.", e);
        }
        if (camera == null) {
            listener.onCancel();
        } else if (holder != null) {
            // The surface may still exist from before a pause; if it does not yet, surfaceCreated
            // starts the preview instead.
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            // Releasing frees the camera while this screen is paused; nulling it makes takePicture
            // cancel until onResume opens the camera again.
            camera.release();
            camera = null;
        }
    }

    public void takePicture() {
        if (camera == null) {
            listener.onCancel();
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // A null or undecodable picture reports a cancel rather than delivering nothing.
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    listener.onPictureCaptured(bitmap);
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            SystemUtils.Companion.logWithThrowable("Unable to start the camera preview.", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview has no surface to draw into any more; clearing holder stops onResume from
        // starting the preview on a surface that is gone.
        this.holder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
