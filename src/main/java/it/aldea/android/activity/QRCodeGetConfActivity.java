/*
 * Scans QR codes with the camera and reads each code's text as Base64 of gzip-compressed JSON, the
 * format written by QRCodeShowConfActivity, then asks for confirmation and imports the JSON into
 * the app preferences. Camera start and stop follow the preview surface's life. Detections arrive
 * on the detector's own thread, which posts the decoding and the dialog to the UI thread. The
 * volatile busy flag links the two threads: it drops further detections while one code is being
 * handled. It is cleared again only when the user declines or decoding fails, so scanning then
 * resumes. The camera starts only if the CAMERA permission is already granted, since nothing here
 * requests it.
 */
package it.aldea.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import it.aldea.verticalman.R;
import app.device.BundleTask;
import app.device.PreferenceUtils;
import app.util.Gzip;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import org.json.JSONObject;

public class QRCodeGetConfActivity extends LicensedActivity {
    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Read on the detector thread and written on the UI thread, hence volatile; it stays true from
     * the first usable detection until the import is declined or decoding fails.
     */
    private volatile boolean busy = false;
    
    public QRCodeGetConfActivity() {
        super("QRCodeGetConfActivity");
    }
    
    /**
     * Without the permission this does nothing and no detections ever arrive; a start failure is
     * logged, not rethrown.
     */
    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                logger.error("Camera non attivabile");
            }
        }        
    }
    
    // Invocata alla creazione
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any setup failure is logged and the activity stays open without scanning.
        try {
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.qr_code_get_conf_layout);
            surfaceView = findViewById(R.id.SURFACE_VIEW);
            
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
            
            // Throwing here skips building the camera source and adding the surface callback, so
            // the camera is never started.
            if (!barcodeDetector.isOperational()) {
                throw new Exception("Detector di codici a barre non attivabile");
            }
            
            cameraSource = new CameraSource.Builder(this,barcodeDetector)
                    .setAutoFocusEnabled(true)
                    .build();
            
            // The camera runs only while the preview surface exists: it starts when the surface is
            // created and stops when it is destroyed.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    startCamera();
                }
                
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, 
                    int width, int height) {
                    
                }
                
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    cameraSource.stop();
                }
            });
            
            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() { 
                    
                }
                
                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    // Frames that arrive while a code is being handled are dropped.
                    if (busy) {
                        return;
                    }
                    
                    final SparseArray<Barcode> detectedItems = detections.getDetectedItems();
                    
                    if (detectedItems.size() != 0) {
                        // Set before posting, so frames that arrive before the Runnable runs on
                        // the UI thread are already dropped.
                        busy = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    busy = true;
                                    // Only the first detected code is used. The NO_WRAP flag must
                                    // match the encoder. A bad code throws here, is logged and
                                    // scanning goes on.
                                    String jsonConf = 
                                        Gzip.decompress(
                                            Base64.decode(
                                                detectedItems.valueAt(0).displayValue, 
                                                Base64.NO_WRAP));
                                    
                                    // A JSONException from text that is not JSON lands in the
                                    // catch below, like a Base64 or gzip failure.
                                    final JSONObject bsonConf = new JSONObject(jsonConf);
                                    // The deviceId key is removed, so it is never part of the
                                    // imported configuration.
                                    bsonConf.remove("deviceId");
                                    
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(bsonConf.toString());
                                    }
                                    
                                    // Primo messaggio
                                    showMessageWithCallbacks(getString(R.string.IMPORT_CONFIRM),
                                        new BundleTask(){
                                            // The first task performs the import; on success the
                                            // activity returns RESULT_OK and finishes. If the
                                            // import throws, the error is only logged and busy
                                            // stays true.
                                            public void run() {
                                                super.run();
                                                // Continuo
                                                try {
                                                    PreferenceUtils
                                                        .importJsonObject(
                                                            QRCodeGetConfActivity.this, 
                                                            bsonConf, false);
                                                    // Avviso ok !
                                                    showToast(
                                                        getString(R.string.IMPORT_DONE));
                                                    logger.info("From QR Code" + getString(R.string.IMPORT_DONE));
                                                    setResult(Activity.RESULT_OK);
                                                    finish();
                                                } catch (Exception e) {
                                                    logger.error(e);
                                                }
                                            }
                                        }, new BundleTask(){
                                            // The second task only clears busy, so the next frame
                                            // can be scanned.
                                            public void run() {
                                                super.run();
                                                busy = false;
                                            }
                                        });
                                    
                                } catch (Exception e) {
                                    // Clearing busy lets a later frame with a readable code be
                                    // tried.
                                    logger.error(e);
                                    busy = false;
                                }
                            }
                        }); 
                    }
                }

            }); 

        } catch (Exception e) {
            // Errors from setup, including a detector that is not operational, end up here.
            logger.error(e);
        }
    } // onCreate  
    
} // QRCodeGetConfActivity
