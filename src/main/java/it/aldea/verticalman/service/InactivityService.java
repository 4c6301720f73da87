/*
 * Foreground service that watches for user inactivity with an overlay view placed over other apps,
 * which records a timestamp through ConfigHelper on each touch it sees. The Start action attaches
 * the overlay and registers minuteReceiver for the system minute tick. On each tick, the receiver
 * compares the time since ConfigHelper's app timestamp with the inactivityTime preference and,
 * unless alarm type 1 is already active, sends command 11 with parameter "1". The Stop action
 * leaves the foreground state and stops the service, and onDestroy removes the overlay if it is
 * attached.
 */
package it.aldea.verticalman.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import it.aldea.verticalman.R;
import it.aldea.verticalman.activity.VerticalManActivity;

import app.config.ConfigHelper;
import app.config.AppLicenseManager;
import app.config.AppLogger;

import base.BaseService;

public class InactivityService extends BaseService {

    // Reference to the logger
    protected AppLogger logger;
    /**
     * True once startForeground has run; on API 26 and above, Stop only stops the service when
     * this is set.
     */
    private boolean foregroundStarted;

    /**
     * Prevents a second overlay from being added on a repeated Start, and prevents onDestroy from
     * removing a view that was never added.
     */
    private boolean overlayAttached = false;
    private View overlay;

    /** Each minute: no touch for inactivityTime minutes raises the immobility alarm (type 1). */
    private final BroadcastReceiver minuteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long idle = System.currentTimeMillis() - ConfigHelper.getAppTimestamp(context);
            // inactivityTime is in minutes, so the default 5 means 300000 ms. For example, a
            // timestamp 6 minutes old gives idle 360000, and the command is sent on every tick
            // until alarm type 1 becomes active or the timestamp is refreshed.
            if (idle >= getPrefInt("inactivityTime", 5) * 60000L && !VerticalManActivity.alarmTypes[1].isActive()) {
                logger.info("No touch for " + idle / 60000 + " minutes");
                // The command goes to the activity's INTENT_SEND_COMMAND action, not to a service
                // action.
                sendIntent(new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND").putExtra("cmdId", 11).putExtra("param", "1"));
            }
        }
    };

    // ----------------------------------------
    // Start up Foreground Service(Android O)
    // ----------------------------------------
    private void startForegroundNotification() {
        Intent mainIntent = new Intent(this, VerticalManActivity.class);
        mainIntent.setAction("it.aldea.verticalman.service.InactivityService");
        // FLAG_IMMUTABLE is required when targeting API 31 or higher, where every PendingIntent
        // must declare its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        // The channel id here must stay equal to the one given to the builder below, or the
        // notification will not be posted to this channel.
        AppLicenseManager.createNotificationChannel(
                this, "it.aldea.verticalman.service.InactivityService", "VerticalMan Check Inactivity");

        Notification notification = new NotificationCompat.Builder(this, "it.aldea.verticalman.service.InactivityService")
                .setContentTitle("VerticalMan Check Inactivity")
                .setTicker("VerticalMan Check Inactivity")
                .setContentText("VerticalMan Check Inactivity Service")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setGroup("Silent group")
                .setGroupSummary(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();
        // Notification id 103 stays on screen as ongoing until stopForeground(true) removes it on
        // Stop.
        startForeground(103, notification);
        foregroundStarted = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification starts at creation and again on Start; calling startForeground again
        // with the same id replaces the existing notification.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }

        // Records a fresh timestamp at creation, just as each overlay touch does later.
        ConfigHelper.updateLastTimestamp(this);
    }

    @Override
    public void onDestroy() {
        // removeView throws for a view that is not attached, so the flag guards it.
        if (overlayAttached)
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
        overlayAttached = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The logger is created here rather than in onCreate, so it exists only after the first
        // start command; minuteReceiver and the touch listener both use it and are only set up
        // below.
        logger = new AppLogger(this, InactivityService.class.getSimpleName());

        try {
            // -----------------------------------------------------------------
            // Protect the Service from null pointer to allow the Sticky option
            // -----------------------------------------------------------------
            if (intent == null || intent.getAction() == null) {
                logger.warn("onStartCommand with " + (intent == null ? "intent" : "action") + " NULL");
                return START_STICKY;
            }

            // A repeated Start while the overlay is attached falls through to the Stop comparison
            // and does nothing.
            if (!overlayAttached &&
                    intent.getAction().equals("it.aldea.verticalman.service.InactivityService.Start")) {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification();
                }

                int LAYOUT_FLAG;

                int width = 0, height = 0;
                // Above API 28 the overlay is 1x1 pixel instead of 0x0.
                if (Build.VERSION.SDK_INT > 28) {
                    width = height = 1;
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }

                // The view sits at position 0,0. FLAG_WATCH_OUTSIDE_TOUCH delivers touches
                // elsewhere on screen to the view as ACTION_OUTSIDE events, while NOT_TOUCH_MODAL
                // and NOT_FOCUSABLE let touches and key input pass through to other apps.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        width,
                        height,
                        0,
                        0,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                //Add the view to the window.
                WindowManager mWindowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                View mView = new View(this);
                mView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        logger.debug("new User interaction ");
                        ConfigHelper.updateLastTimestamp(InactivityService.this);
                        // Returning false leaves the event unconsumed.
                        return false;
                    }
                });
                // addView throws when the app lacks the overlay permission; the catch below logs
                // it, and overlayAttached stays false.
                mWindowManager.addView(mView, params);
                overlayAttached=true;
                overlay = mView;
                // ACTION_TIME_TICK is delivered once a minute, and only to receivers registered in
                // code, so the inactivity check runs only after a successful Start.
                registerActionReceiver(minuteReceiver, Intent.ACTION_TIME_TICK);
                logger.info("InactivityService start");
            } else if (intent.getAction().equals("it.aldea.verticalman.service.InactivityService.Stop")) {

                // Below API 26 no foreground notification was ever started, so the stop is
                // unconditional; on API 26 and above it happens only if startForeground ran.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O || foregroundStarted) {
                    stopForeground(true);
                    stopSelf();
                    foregroundStarted = false;
                }
                logger.info("InactivityService stop");
            }
        }catch (Throwable t) {
            // Catching Throwable means a failure during Start or Stop still returns START_STICKY.
            logger.error(t);
        }
        return START_STICKY;
    }
}
