/*
 * Abstract type with no members beyond a public no-argument constructor, so it cannot be
 * instantiated directly.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanAdapter {

    public ScanAdapter() {
    }
}
