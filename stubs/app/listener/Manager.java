package app.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the panic button client library's owner of the buttons, which can't be had here:
 * it runs the buttons' sessions on one Handler, connects them and keeps them across restarts.
 */
public abstract class Manager {
    interface Scheduler {
        void schedule(Runnable task, long delayMs);

        void cancel(Runnable task);
    }

    final Handler handler;
    final Scheduler scheduler;
    final Store store;
    /** When set, buttons that are not paired yet are refused. */
    boolean blocked;
    /** This installation's key for the firmware service. */
    String deviceKey;

    Manager(Context context, final Handler handler) {
        this.handler = handler;
        this.store = new Store(context);
        this.scheduler = new Scheduler() {
            @Override public void schedule(Runnable task, long delayMs) {
                handler.postDelayed(task, delayMs);
            }

            @Override public void cancel(Runnable task) {
                handler.removeCallbacks(task);
            }
        };
    }

    void post(Runnable task) {
        handler.post(task);
    }

    abstract void connect(Device device);

    /** Keeps each paired button, with its keys and state, in the app's private preferences. */
    static class Store {
        private final SharedPreferences prefs;

        Store(Context context) {
            prefs = context.getSharedPreferences("panic_buttons", Context.MODE_PRIVATE);
        }

        void add(Device device) {
            save(device);
        }

        void updateState(Device device) {
            save(device);
        }

        void updateCounter(Device device) {
            save(device);
        }

        void saveState(Device device) {
            save(device);
        }

        void updateVersion(Device device) {
            save(device);
        }

        void updateBattery(Device device) {
            save(device);
        }

        void updateName(Device device) {
            save(device);
        }

        void markActive(Device device) {
            save(device);
        }

        void remove(Device device) {
            prefs.edit().remove(device.deviceId).commit();
        }

        private void save(Device device) {
            try {
                JSONObject json = new JSONObject()
                        .put("macAddress", device.macAddress).put("model", device.model)
                        .put("firmwareVersion", device.firmwareVersion).put("name", device.name)
                        .put("pairingId", device.pairingId).put("statusA", device.statusA)
                        .put("offset", device.offset).put("retryAt", device.retryAt)
                        .put("active", device.active).put("connectable", device.connectable)
                        .put("batteryLevel", device.batteryLevel).put("batteryTime", device.batteryTime);
                if (device.session != null)
                    json.put("keyId", device.session.keyId)
                            .put("key", Base64.encodeToString(device.session.key, Base64.NO_WRAP));
                prefs.edit().putString(device.deviceId, json.toString()).commit();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The buttons as they were stored, owned by the given manager. */
        List<Device> load(Manager owner) {
            List<Device> devices = new ArrayList<>();
            for (String deviceId : prefs.getAll().keySet()) {
                try {
                    JSONObject json = new JSONObject(prefs.getString(deviceId, "{}"));
                    Device device = new Device(owner, deviceId);
                    device.macAddress = json.optString("macAddress", null);
                    device.model = json.optString("model", null);
                    device.firmwareVersion = json.optInt("firmwareVersion");
                    device.name = json.optString("name", null);
                    device.pairingId = json.optLong("pairingId");
                    device.statusA = json.optInt("statusA");
                    device.offset = json.optInt("offset");
                    device.retryAt = json.optLong("retryAt");
                    device.active = json.optBoolean("active");
                    if (json.has("connectable"))
                        device.connectable = json.getBoolean("connectable");
                    if (json.has("batteryLevel"))
                        device.batteryLevel = (float) json.getDouble("batteryLevel");
                    if (json.has("batteryTime"))
                        device.batteryTime = json.getLong("batteryTime");
                    if (json.has("key"))
                        device.session = new Device.SessionKeys(json.getInt("keyId"),
                                Base64.decode(json.getString("key"), Base64.NO_WRAP));
                    devices.add(device);
                } catch (JSONException e) {
                    Device.log("Stored button " + deviceId + " unreadable: " + e);
                }
            }
            return devices;
        }
    }
}
