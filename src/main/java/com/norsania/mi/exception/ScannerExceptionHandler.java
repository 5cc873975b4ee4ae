/*
 * Uncaught-exception handler for threads that logs each throwable's message and stack trace at
 * error level to the "com.norsania.mi.engine" logger.
 */
package com.norsania.mi.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");
	
	@Override 
	public void uncaughtException(Thread t, Throwable e) 
	{ 
		// getMessage may be null, and String.format then writes "null" into the line.
		String msg = e.getMessage();
		
		String logMsg = String.format("[Exception] message: %s", msg);
		logger.error(logMsg, e);
    } 
}
