/*
 * Empty abstract type with no error fields or methods; subclasses define any error details.
 */
package com.daldedor.bletoolbox.scanner;

public abstract class ScanError {

    public ScanError() {
    }
}
