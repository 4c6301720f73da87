package it.aldea.verticalman;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's camera QR scanner, a device that isn't here: the detector works, and a test hands
 * its processor the text the camera would have read.
 */
public final class DeviceCamera {
    static Detector.Processor<?> processor;

    private DeviceCamera() {
    }

    /** The processor that the app set, to hand it what the camera reads. */
    @SuppressWarnings("unchecked")
    public static <T> Detector.Processor<T> processor() {
        return (Detector.Processor<T>) processor;
    }

    @Implements(BarcodeDetector.class)
    public static class Scanner extends Frames {
        @Implementation
        protected boolean isOperational() {
            return true;
        }
    }

    @Implements(Detector.class)
    public static class Frames {
        @Implementation
        protected void setProcessor(Detector.Processor<?> processor) {
            DeviceCamera.processor = processor;
        }
    }
}
