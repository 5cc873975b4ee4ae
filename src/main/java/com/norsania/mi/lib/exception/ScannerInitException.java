/*
 * Library-level init error that only passes an optional message to its wrapper superclass.
 */
package com.norsania.mi.lib.exception;

import com.norsania.mi.exception.ScannerInitExceptionWrapper;

public class ScannerInitException extends ScannerInitExceptionWrapper {
    public ScannerInitException() { }
    public ScannerInitException(String msg) { super(msg); }
}
