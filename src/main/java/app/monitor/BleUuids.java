/*
 * Holds the GATT UUID strings the monitor uses, in the standard 128-bit Bluetooth base form, and a
 * static table pairing service and characteristic UUIDs with readable names. The class is abstract
 * and has only static members, so it is used without instances.
 */
package app.monitor;

import java.util.HashMap;

/**
 * GATT service and characteristic UUIDs with their descriptive names.
 */
abstract public class BleUuids {

    /**
     * Keys are lowercase UUID strings and String lookups in a HashMap are case-sensitive, so a
     * query must use the same lowercase form.
     */
    private static HashMap serviceNames = new HashMap();
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String heartRateServiceUuid = "0000180d-0000-1000-8000-00805f9b34fb";
  /**
   * Runs once when the class is first initialized; the measurement entry is keyed by the public
   * field's value at that moment, so reassigning the non-final field later leaves the stored key
   * unchanged.
   */
  static
  {
    serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
    serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
    serviceNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
    serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    serviceNames.put("5699d362-0c53-11e7-93ae-92361f002671", "Gas detector GATT data transmission service");
    serviceNames.put("5699d646-0c53-11e7-93ae-92361f002671", "Gas detector data transmission.Peripheral->Central");
    serviceNames.put("5699d772-0c53-11e7-93ae-92361f002671", "Gas detector data receiving.).Central->Peripheral");
    serviceNames.put("5699d647-0c53-11e7-93ae-92361f002671", "Gas detector setting Tx.Peripheral->Central");
    serviceNames.put("5699d773-0c53-11e7-93ae-92361f002671", "Gas detector setting Rx.Central->Peripheral");
  }
}
