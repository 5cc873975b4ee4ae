/*
 * Library-level engine-version error that only forwards an optional message to its wrapper
 * superclass.
 */
package com.norsania.mi.lib.exception;

import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;

public class ScannerEngineVersionException extends ScannerEngineVersionExceptionWrapper {
    public ScannerEngineVersionException() { }
    public ScannerEngineVersionException(String msg) { super(msg); }
}
