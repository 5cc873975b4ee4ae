/*
 * Runs one feature-based scan on the whole preprocessed frame without corner cropping, and retries
 * once with the frame rotated when the first result is incomplete. Both attempts share one pair of
 * direct NV21 and RGB buffers filled from the preprocessed data. Each attempt appends an
 * orientation record to scanResult and clears the scanner afterwards. The finished result and
 * scanner are stored in the inherited scanTaskResult, which call() returns.
 */
package com.norsania.mi.concurrency;

import com.norsania.mi.concurrency.data.ScanTaskResult;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.EngineScanOptions;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.engine.util.EngineUtil;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;

import java.nio.ByteBuffer;

public class FeatureBaseScanTask extends ScanTask {
	
	final String logHeader = "[feature base scanner]";

	public FeatureBaseScanTask(int taskId, String key, PreprocessedData pd, EngineScanOptions scanOpts, 
			String tessDir, Class<? extends ScanResultWrapper> scanResultType) {
		super(taskId, key, pd, scanOpts, tessDir, scanResultType);
	}

	@Override
	public ScanTaskResult call() throws Exception {
		super.call();
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "start feature based scanning, key: {}", key);
		
		
		// Unlike the edge task, a set isInterrupted flag also skips scanning here; a skipped scan
		// still sets isDone and returns.
		if (scanResult != null || scanner == null || isInterrupted == true) {
			// we've already got the scan result (or scanner has not yet prepared)
		} else {
			
			ScannerWrapper.ScannerType scannerType = scanOpts.scannerType; //scanner type
			boolean upsideDown = scanOpts.upsideDown;
			long st=0, t=0;
			int width = preprocessedData.getWidth();
			int height = preprocessedData.getHeight();
			byte[] nv21Buffer = preprocessedData.getNv21Buffer();
			byte[] rgbBuffer = preprocessedData.getRgbBuffer();
			int nv21BufSize = EngineUtil.getNV21BufferSize(width, height);
			// The buffers are sized from the preprocessed width and height, and put() throws
			// BufferOverflowException if a source array is larger.
			ByteBuffer frameBuffer = ByteBuffer.allocateDirect(nv21BufSize);
			frameBuffer.clear(); // explicitly clear the previous buffer's position
			frameBuffer.put(nv21Buffer);
			
			ByteBuffer frameBufferRgb = ByteBuffer.allocateDirect(width*height*CardScanner.RESULT_IMG_CHANNEL);
			frameBufferRgb.clear();
			frameBufferRgb.put(rgbBuffer);
			
			// No corners are recorded, and scanFrame receives false where the edge task passes
			// true.
			@SuppressWarnings({"rawtypes", "unchecked"})
			ScanResultWrapper.FrameProcessingResult fpr = new ScanResultWrapper.FrameProcessingResult(null, width, height, upsideDown, "feature", Thread.currentThread().getName(), null, 0);

			// Only the two wrapper exceptions map to result codes, and clearScanner() runs in
			// finally after each attempt; no timing is measured, so the records keep the time
			// given to their constructor.
			try {
				scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, width, height, false, scanSingleFrame, scanOpts, fpr);
			} catch (ScannerRuntimeExceptionWrapper e) {
				scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
				scanResult = scanner.getScanResult();
				logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
			} catch (ScannerInitExceptionWrapper e) {
				scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
				scanResult = scanner.getScanResult();
				logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
			} finally {
				scanner.clearScanner();
			}
			
			// put the partial result into the final scanResult
			scanResult.addFrameProcessingResult(fpr);
			
			scanResult.setKey(key);
			
			// The rotated retry runs only for an incomplete result with no interrupt; rotateFrame
			// receives true here, where the edge task passes false.
			if (scanResult.isComplete() == false && isInterrupted == false) {
				
				// retry with the rotated frame
				nv21Buffer = CardScanner.rotateFrame(nv21Buffer, width, height, true);
				frameBuffer.clear(); // explicitly clear the previous buffer's position
				frameBuffer.put(nv21Buffer);

				rgbBuffer = CardScanner.rotateFrameRgb(rgbBuffer, width, height, true);
				frameBufferRgb.clear();
				frameBufferRgb.put(rgbBuffer);
				
				// Flips upsideDown to mark the rotated attempt; the same buffers are refilled, so
				// the rotated arrays must fit them.
				fpr = new ScanResultWrapper.FrameProcessingResult(null, width, height, !upsideDown, "feature", Thread.currentThread().getName(), null, 0);
				try {
					scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, width, height, false, scanSingleFrame, scanOpts, fpr);	
				} catch (ScannerRuntimeExceptionWrapper e) {
					scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
					scanResult = scanner.getScanResult();
					logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
				} catch (ScannerInitExceptionWrapper e) {
					scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
					scanResult = scanner.getScanResult();
					logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
				} finally {
					scanner.clearScanner();
				}
				// put the partial result into the final scanResult
				scanResult.addFrameProcessingResult(fpr);
				
				scanResult.setKey(key);
				
			} 
			
		}
		
		// Set on both the skipped and the scanned paths before the result is handed back.
		isDone = true;

		scanTaskResult.setScanResult(scanResult);
    	scanTaskResult.setScanner(scanner);

    	logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "feature based scanning end, key: {}", key);
		return scanTaskResult;

	}
}
