/*
 * Wear OS listener that relays watch events to the app as local broadcasts with action
 * INTENT_WATCH_MESSAGE and a "message" string extra. A capability change becomes an encoded
 * WatchMessage: type 3 with "20" when any node is reachable, and type 8 when none is. Messages on
 * the /verticalmanWatchData path are forwarded as their raw bytes decoded with the platform
 * default charset; all other paths go to the superclass.
 */
package it.aldea.verticalman.service;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import watch.WatchMessage;

import app.config.AppLogger;

public class WatchMessageService extends WearableListenerService {


    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
        Intent intent = new Intent();
        AppLogger logger = new AppLogger(this, "WatchMessageService");
        WatchMessage message;
        // getNodes lists the nodes currently advertising this capability, so an empty set means no
        // watch is reachable.
        if (capabilityInfo.getNodes().size() > 0) {
            logger.info("Watch Connected");
            message = new WatchMessage(3, Integer.toString(20));
        } else {
            logger.info("Watch NOT Devices");
            message = new WatchMessage(8);
        }

        intent.setAction("it.aldea.verticalman.INTENT_WATCH_MESSAGE");
        intent.putExtra("message", new String(message.encode()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/verticalmanWatchData")) {

            // Data received from the Watch
            String message = new String(messageEvent.getData());

            // Forward the data as a local broadcast
            Intent intent = new Intent();
            intent.setAction("it.aldea.verticalman.INTENT_WATCH_MESSAGE");
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Paths other than the watch data path get the superclass's default handling and are
            // not broadcast.
            super.onMessageReceived(messageEvent);
        }
    }
}
