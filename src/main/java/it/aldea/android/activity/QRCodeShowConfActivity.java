/*
 * Turns every entry of the default shared preferences into one JSON text. It gzip-compresses that
 * text, Base64-encodes it with NO_WRAP and shows the result as a QR code image.
 * QRCodeGetConfActivity decodes this exact format. Encoded text of 2950 characters or more is not
 * drawn; a message is shown instead, and the activity then finishes.
 */
package it.aldea.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;

import it.aldea.verticalman.R;
import app.device.BundleTask;
import app.qrcode.QrGenerator;
import app.util.Gzip;

import java.util.Map;

import org.json.JSONObject;

public class QRCodeShowConfActivity extends LicensedActivity {
    public QRCodeShowConfActivity() {
        super("QRCodeShowConfActivity");
    }
    
    // Invocata alla creazione
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.qr_code_show_conf_layout);

            Map<String,?> preferences = PreferenceManager
                .getDefaultSharedPreferences(this).getAll();
            
            // Each preference key becomes a JSON key, holding the stored value.
            String jsonConf = new JSONObject(preferences).toString();
            
            byte[] compressedConf = Gzip.compress(jsonConf);
            // NO_WRAP keeps the text on one line without line breaks; the reader decodes with the
            // same flag.
            String encodedConf = new String(Base64.encode(compressedConf, Base64.NO_WRAP));

            // In debug mode the text is compressed a second time for the length log, and the
            // decode round trip is logged to check it gives back the JSON.
            if (logger.isDebugEnabled()) {
                logger.debug("conf original len : " + jsonConf.length() 
                    + " zipped len : " + Gzip.compress(jsonConf).length
                    + " zipped Base64 len : " + encodedConf.length());
                logger.debug("Base64 conf : " + encodedConf);
                logger.debug("Original Conf from Byte :" + Gzip.decompress(compressedConf));
                String originalConf = Gzip.decompress(
                        Base64.decode(encodedConf, Base64.NO_WRAP));
                logger.debug("Original Conf: " + originalConf);
            }

            // The limit applies to the Base64 text, which takes 4 characters for every 3 bytes:
            // 2200 compressed bytes give 4*734 = 2936 characters and pass, while 2214 bytes give
            // 4*738 = 2952 and are refused.
            if (encodedConf.length() >= 2950) {
                showMessageThen("Configuration too big for QR Code",
                    new BundleTask(){
                        public void run() {
                            super.run();
                            finish();
                        }
                    });
 
            } else {
                Bitmap qr = QrGenerator.create(encodedConf).toBitmap();
                ((ImageView) findViewById(R.id.QR_CODE_IMAGE)).setImageBitmap(qr);
            }

        } catch (Exception e) {
            // On failure the error is logged and the screen stays without an image.
            logger.error(e);
        }
    } // onCreate

} // QRCodeShowConfActivity
