/*
 * Extends Exception, not RuntimeException, so it is checked: callers must catch or declare it.
 */
package com.norsania.mi.exception;

public class ScannerRuntimeExceptionWrapper extends Exception
{
	private static final long serialVersionUID = -2667758412298610046L;
	
	public ScannerRuntimeExceptionWrapper()
	{}
	
	public ScannerRuntimeExceptionWrapper(String message)
	{
		super(message);
	}
}
