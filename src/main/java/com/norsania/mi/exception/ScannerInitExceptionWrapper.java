/*
 * Checked exception holding only an optional message, with no extra fields or behavior.
 */
package com.norsania.mi.exception;

public class ScannerInitExceptionWrapper extends Exception 
{
	private static final long serialVersionUID = -2667758412298610045L;
	
	public ScannerInitExceptionWrapper()
	{}
	
	public ScannerInitExceptionWrapper(String message)
	{
		super(message);
	}
}
