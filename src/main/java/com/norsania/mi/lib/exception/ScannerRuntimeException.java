/*
 * Library-level runtime error that only passes an optional message to its wrapper superclass.
 */
package com.norsania.mi.lib.exception;

import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;

public class ScannerRuntimeException extends ScannerRuntimeExceptionWrapper {
    public ScannerRuntimeException() { }
    public ScannerRuntimeException(String msg) { super(msg); }
}
