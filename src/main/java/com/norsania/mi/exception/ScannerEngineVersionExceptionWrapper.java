/*
 * Checked exception that only carries an optional message; it adds no fields or behavior of its
 * own.
 */
package com.norsania.mi.exception;

public class ScannerEngineVersionExceptionWrapper extends Exception
{
	private static final long serialVersionUID = -2667758412298610046L;
	
	public ScannerEngineVersionExceptionWrapper()
	{}
	
	public ScannerEngineVersionExceptionWrapper(String message)
	{
		super(message);
	}
}
