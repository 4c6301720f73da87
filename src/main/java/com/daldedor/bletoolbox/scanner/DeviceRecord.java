/*
 * Empty abstract base holding no state; any subclass must supply all fields and behaviour.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class DeviceRecord {

    public DeviceRecord() {
    }
}
