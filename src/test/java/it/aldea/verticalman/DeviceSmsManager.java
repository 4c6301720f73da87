package it.aldea.verticalman;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host's SMS: Robolectric's, which keeps every message sent, as a phone's sent box does, and
 * splits long texts as a phone does.
 * robolectric.properties names it.
 */
@Implements(SmsManager.class)
public class DeviceSmsManager extends ShadowSmsManager {
    private static final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        synchronized (sent) {
            sent.add(destination + ": " + String.join("", parts));
        }
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
    }

    /** A phone splits a long text into messages of 153 characters. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 153)
            parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        return parts;
    }

    /** "number: text" of each message sent since the last call. */
    public static List<String> takeSent() {
        synchronized (sent) {
            List<String> all = new ArrayList<>(sent);
            sent.clear();
            return all;
        }
    }
}
