/*
 * Abstract base holding no settings values; any subclass must define them.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanSettings {

    public ScanSettings() {
    }
}
