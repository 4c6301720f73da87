/*
 * Abstract placeholder with only a public no-argument constructor; it carries no fields or
 * methods.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanDialog {

    public ScanDialog() {
    }
}
