/*
 * Sets up one card scan as a Callable: call() checks the NV21 buffer, gets a CardScanner for the
 * task's options, Tesseract directory and result type, maps engine errors to result codes, hands
 * over the preprocessed data and records the native handle. The outcome goes into the
 * ScanTaskResult built in the constructor, which already holds the task id, key, data and options.
 * call() then attaches the scan result and scanner to it. With no error, the scan result stays
 * null and only the scanner is attached. The remaining members are plain field accessors.
 */
package com.norsania.mi.concurrency;

import com.norsania.mi.concurrency.data.ScanTaskResult;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.DetectionInfo;
import com.norsania.mi.engine.EngineScanOptions;
import com.norsania.mi.engine.ScannerWrapper.ScannerFrameType;
import com.norsania.mi.engine.ScannerWrapper.ScannerResultCode;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanTask implements Callable<ScanTaskResult> {
	
	protected static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");
	
	/**
	 * Created in the constructor with a null scanner and null result, and call() fills both before
	 * returning this same object.
	 */
	ScanTaskResult scanTaskResult;
	
	boolean isDone = false;

	int taskId;
	String key;
	PreprocessedData preprocessedData;
	EngineScanOptions scanOpts;
	String tesseractDir;
	
	CardScanner scanner = null;
	ScanResultWrapper scanResult = null;
	Class<? extends ScanResultWrapper> scanResultType;
	/**
	 * Copied from the scanner in call(), and the values -1 and -2 are treated as failures to
	 * create the native handle.
	 */
	long handle;
	int index = 0;
	int orientation = 0x01;
	/**
	 * call() sets this only on the empty-buffer path; otherwise only setInterrupted changes it.
	 */
	boolean isInterrupted = false;
	/**
	 * call() recomputes this after the buffer check, so the initial true holds only if call()
	 * returns early or is never run.
	 */
	boolean scanSingleFrame = true;
	
	public ScanTask(int taskId, String key,  
			PreprocessedData preprocessedData, 
			EngineScanOptions scanOpts, 
			String tesseractDir,
			Class<? extends ScanResultWrapper> scanResultType) {

		this.taskId = taskId;
		this.key = key;
		this.preprocessedData = preprocessedData;
		this.scanOpts = scanOpts;
		this.tesseractDir = tesseractDir;
		this.scanResultType = scanResultType;
		
		// Scanner and scan result start null and are filled in by call().
		scanTaskResult = new ScanTaskResult(taskId, key, preprocessedData, scanOpts, null, null);
	}
	
	@Override
	public ScanTaskResult call() throws Exception {
		
		// 스캔 입력 데이터가 없을 경우 ERR_EMPTY_BUFFER 결과로 처리
		if(this.preprocessedData == null || this.preprocessedData.getNv21Buffer() == null || this.preprocessedData.getNv21Buffer().length == 0){
			// Reached when the data is null, the buffer is null or its length is 0, and the task
			// returns early with no scanner attached.
			scanResult = CardScanner.getNewScanResult(this.scanResultType, this.scanOpts.scannerType, ScannerResultCode.ERR_EMPTY_BUFFER);
			this.isInterrupted  = true;
			scanTaskResult.setScanResult(scanResult);
			return scanTaskResult;
		}
		
		// SINGLE gives true and any other frame type gives false.
		scanSingleFrame =  (this.scanOpts.frameType == ScannerFrameType.SINGLE);
	
		try{
			// On a fresh task scanResult is null, so setup is skipped only when a result was
			// already set by setScanResult or an earlier call().
			if(scanResult == null){
				
				// A ScannerInitExceptionWrapper thrown anywhere in this block is handled by the
				// catch below, with scanner still null if this call threw it.
				this.scanner =  CardScanner.getScanner(this.scanOpts, tesseractDir, true, true, scanResultType);
				
				DetectionInfo.ErrorCode errorCode = scanner.getEngineErrorCode();
				
				// Only the listed engine errors are mapped. Any other code leaves the scanner's
				// result code unchanged. The result is marked complete and the engine handle released,
				// but execution continues to the data and handle steps below.
				if(errorCode != DetectionInfo.ErrorCode.NO_ERROR){

					if(errorCode == DetectionInfo.ErrorCode.LICENSE_EXPIRED){
						scanner.setResultCode(ScannerResultCode.ERR_EXPIRED_LICENSE);
					}else if(errorCode == DetectionInfo.ErrorCode.LICENSE_INVALID_PACKAGE){
						scanner.setResultCode(ScannerResultCode.ERR_UNAUTHORIZED_APPLICATION);
					}else if(errorCode == DetectionInfo.ErrorCode.FAILED_TO_LOAD_DATA){
						System.out.println("tesseractDir:" + tesseractDir + " 2");
						scanner.setResultCode(ScannerResultCode.ERR_INIT_FAIL_TESSDATA);
					}else if(errorCode == DetectionInfo.ErrorCode.FAILED_TO_CREATE_SCANNER){
						scanner.setResultCode(ScannerResultCode.ERR_INIT_SCANNER);
					}else if(errorCode == DetectionInfo.ErrorCode.ENGINE_OUT_OF_MEMORY){
						scanner.setResultCode(ScannerResultCode.ERR_OUT_OF_MEMORY);
					}
					this.scanResult  = scanner.getScanResult();
					this.scanResult.setComplete(true);
					scanner.clearScanner();
				}
				
				scanner.setPreprocessedData(preprocessedData);


				// Stored before the check below, so the task's getHandle() also reports the
				// failing values.
				this.handle = scanner.getHandle();
				
				// Native 스캔 엔진의 핸들 생성 오류
				if(scanner.getHandle() == -1L || scanner.getHandle() == -2L){
					System.out.println("tesseractDir:" + tesseractDir + " 3");
					// Both handle values -1 and -2 map to the same tessdata init code, and the
					// complete flag is not touched here.
					scanner.setResultCode(ScannerResultCode.ERR_INIT_FAIL_TESSDATA);
					this.scanResult  = scanner.getScanResult();
				}
			}
		}catch(ScannerInitExceptionWrapper e){
			// 스캔 엔진 생성 오류
			if(scanner != null){
				// The scanner was created, so the failure came afterwards and is reported through
				// the scanner's own result object.
				scanner.setResultCode(ScannerResultCode.ERR_INIT_SCANNER);
				this.scanResult  = scanner.getScanResult();
			}else{ //Tesseract data 오류. scanner 를 생성하지 못한 경우
				System.out.println("tesseractDir:" + tesseractDir + " 4 " + e.toString());
				// With no scanner to hold a result, a fresh one of the requested type and scanner
				// type is built directly.
				this.scanResult = CardScanner.getNewScanResult(this.scanResultType, this.scanOpts.scannerType, ScannerResultCode.ERR_INIT_FAIL_TESSDATA);					
			}
			// Both branches above assign scanResult before it is marked complete.
			this.scanResult.setComplete(true);
		}
		
		// Reached after success and after a caught init failure, while other exceptions propagate
		// to the caller of call().
		scanTaskResult.setScanResult(this.scanResult);
		// Null here when getScanner itself threw.
		scanTaskResult.setScanner(this.scanner);
		
		return scanTaskResult;
		}

	
	
	public ScanTaskResult getScanTaskResult() {
		return scanTaskResult;
	}

	public boolean isDone() {
		return isDone;
	}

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

	public String getTesseractDir() {
		return tesseractDir;
	}

	public CardScanner getScanner() {
		return scanner;
	}

	public ScanResultWrapper getScanResult() {
		return scanResult;
	}

	
	public Class<? extends ScanResultWrapper> getScanResultType() {
		return scanResultType;
	}
	
	public long getHandle() {
		return handle;
	}

	public int getIndex() {
		return index;
	}

	public int getOrientation() {
		return orientation;
	}

	public boolean isInterrupted() {
		return isInterrupted;
	}

	public boolean isScanSingleFrame() {
		return scanSingleFrame;
	}

	public void setScanTaskResult(ScanTaskResult scanTaskResult) {
		this.scanTaskResult = scanTaskResult;
	}

	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}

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

	public void setTesseractDir(String tesseractDir) {
		this.tesseractDir = tesseractDir;
	}

	public void setScanner(CardScanner scanner) {
		this.scanner = scanner;
	}

	public void setScanResult(ScanResultWrapper scanResult) {
		this.scanResult = scanResult;
	}

	public void setScanResultType(Class<? extends ScanResultWrapper> scanResultType) {
		this.scanResultType = scanResultType;
	}
	
	public void setHandle(long handle) {
		this.handle = handle;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setInterrupted(boolean isInterrupted) {
		this.isInterrupted = isInterrupted;
	}

	public void setScanSingleFrame(boolean scanSingleFrame) {
		this.scanSingleFrame = scanSingleFrame;
	}

	
}
