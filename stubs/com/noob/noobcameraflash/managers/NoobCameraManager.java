package com.noob.noobcameraflash.managers;

import android.app.AppGlobals;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Stand-in for the camera flash library, which can't be had here: it switches the torch of the
 * first camera that has a flash, through Android's CameraManager.
 */
public class NoobCameraManager {
    private static NoobCameraManager instance;
    private final CameraManager cameras;

    private NoobCameraManager(Context context) {
        cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static synchronized NoobCameraManager getInstance() {
        if (instance == null)
            instance = new NoobCameraManager(AppGlobals.getInitialApplication());
        return instance;
    }

    public void turnOnFlash() throws CameraAccessException {
        setTorch(true);
    }

    public void turnOffFlash() throws CameraAccessException {
        setTorch(false);
    }

    private void setTorch(boolean on) throws CameraAccessException {
        for (String id : cameras.getCameraIdList()) {
            Boolean flash = cameras.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(flash)) {
                cameras.setTorchMode(id, on);
                return;
            }
        }
        throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera with a flash");
    }
}
