/*
 * Empty abstract type with no state fields; any subclass supplies all state.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanState {

    public ScanState() {
    }
}
