/*
 * Empty abstract type; it has no filtering logic or fields of its own.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanFilter {

    public ScanFilter() {
    }
}
