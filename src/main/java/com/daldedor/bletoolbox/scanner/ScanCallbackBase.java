/*
 * Empty abstract base with no methods; subclasses define every callback behaviour themselves.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanCallbackBase {

    public ScanCallbackBase() {
    }
}
