/*
 * Holds the outcome of one ScanTask: its task id and key, the input data and options it ran with,
 * and the scanner and scan result that call() attaches. ScanTask builds it with scanner and result
 * null, then sets both through the setters before returning it. Each getter and setter reads or
 * writes a single field.
 */
package com.norsania.mi.concurrency.data;

import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.EngineScanOptions;

public class ScanTaskResult {
	int taskId;
	String key;
	PreprocessedData preprocessedData;
	EngineScanOptions scanOpts;

	
	CardScanner scanner = null;
	ScanResultWrapper scanResult = null;
	
	/* Getters */
	public int getTaskId() {
		return taskId;
	}

	public String getKey() {
		return key;
	}

	public PreprocessedData getPreprocessedData() {
		return preprocessedData;
	}

	public EngineScanOptions getScanOpts() {
		return scanOpts;
	}

	public CardScanner getScanner() {
		return scanner;
	}

	public ScanResultWrapper getScanResult() {
		return scanResult;
	}
	
	
	/* Setters */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPreprocessedData(PreprocessedData preprocessedData) {
		this.preprocessedData = preprocessedData;
	}

	public void setScanOpts(EngineScanOptions scanOpts) {
		this.scanOpts = scanOpts;
	}

	public void setScanner(CardScanner scanner) {
		this.scanner = scanner;
	}

	public void setScanResult(ScanResultWrapper scanResult) {
		this.scanResult = scanResult;
	}

	/**
	 * Stores each argument as given, and ScanTask passes null for scanner and scanResult.
	 */
	public ScanTaskResult(int taskId, String key, PreprocessedData preprocessedData, EngineScanOptions scanOpts, CardScanner scanner, ScanResultWrapper scanResult) {
		this.taskId = taskId;
		this.key = key;
		this.preprocessedData = preprocessedData;
		this.scanOpts = scanOpts;
		this.scanner = scanner;
		this.scanResult = scanResult;
	}

	/**
	 * Leaves every field at its default, with a zero id and null references.
	 */
	public ScanTaskResult() {

	}	
}
