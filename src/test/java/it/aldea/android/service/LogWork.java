package it.aldea.android.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Plays the system's job scheduler for LogService: it keeps the work that AppLogger enqueues and
 * hands it to the service when a test asks, as the system would. robolectric.properties names it
 * for every test, since JobIntentService keeps its scheduler across tests.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class LogWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> queued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queued) {
            queued.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** Drops the lines that earlier tests left. */
    public static void reset() {
        synchronized (queued) {
            queued.clear();
        }
    }

    /** Runs every queued log line through LogService. */
    public static void runAll() {
        LogService service = Robolectric.setupService(LogService.class);
        while (true) {
            Intent intent;
            synchronized (queued) {
                if (queued.isEmpty())
                    return;
                intent = queued.remove(0);
            }
            service.onHandleWork(intent);
        }
    }
}
