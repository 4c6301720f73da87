/*
 * Abstract base with no members, so a subclass supplies all event data.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanEvent {

    public ScanEvent() {
    }
}
