package app.monitor;

import java.util.Date;

public class NetworkInfo2 {

    private String deviceName;
    private String model;
    private String address;
    private long timestamp;
    private int errorCode;
    private String message;
    private String areaName;
    private String areaId;

    public NetworkInfo2() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getModel() {
        return model;
    }

    public String getAddress() {
        return address;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns to the empty state: null strings, with timestamp and error code at zero.
     */
    public void clear() {
        setDeviceName(null);
        setAddress(null);
        setModel(null);
        setTimestamp(0);
        setErrorCode(0);
        setMessage(null);
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * With a null device, the device name, address and model keep their previous values.
     * Timestamp, error code and message are always replaced, the timestamp with the current time
     * in milliseconds.
     */
    public void update(ConnectedDevice device, int errorCode, String message) {
        if (device != null)
        {
            setDeviceName(device.getDeviceName());
            setAddress(device.getAddress());
            setModel(device.getModel());
        }
        setTimestamp(new Date().getTime());
        setErrorCode(errorCode);
        setMessage(message);
    }

    /**
     * Records the WiFi area the device is in: the area's name and id, the network's SSID as the
     * device name, the error code and the current time.
     */
    public void setWifiInfo(BeaconConfig area, int errorCode, String ssid) {
        this.areaName = area.getName();
        this.areaId = area.getId();
        setDeviceName(ssid);
        setTimestamp(new Date().getTime());
        setErrorCode(errorCode);
    }

    public String getAreaName() {
        return areaName;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
