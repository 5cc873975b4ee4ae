/*
 * Runs one card scan on a preprocessed frame and gathers every scan attempt's timing and outcome
 * into one scan result. With onlySsa set, the whole frame is scanned once without cropping.
 * Otherwise each detected corner set is cropped to a fixed guide size and scanned, then scanned
 * again rotated, until a result is complete. If that cropped path ends incomplete and doOCR is
 * false, the code falls back to one whole-frame scan. Every attempt is timed and followed by
 * scanner.reset(), and the scanner is cleared once before the result and scanner are stored in
 * scanTaskResult.
 */
package com.norsania.mi.concurrency;

import com.norsania.mi.concurrency.data.ScanTaskResult;
import com.norsania.mi.data.EdgeCorners;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.EngineScanOptions;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.engine.util.EngineUtil;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The fields scanResult, scanner, preprocessedData, scanOpts, isInterrupted, isDone,
 * scanTaskResult and logger are inherited, and call() reads and writes them in place.
 */
public class EdgeBaseScanTask extends ScanTask {
	
	/**
	 * Prefix placed in front of every error message logged by the scan catch blocks.
	 */
	final String logHeader = "[edge base scanner]";
	
	public EdgeBaseScanTask(int taskId, String key, PreprocessedData pd, EngineScanOptions scanOpts, 
			String tessDir, Class<? extends ScanResultWrapper> scanResultType) {
		super(taskId, key, pd, scanOpts, tessDir, scanResultType);
	}

	@Override
	public ScanTaskResult call() throws Exception {
		// The checks below read scanResult and scanner after the base call has run, so whatever it
		// leaves in them decides whether any scanning happens.
		super.call();
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "start edge based scanning, key: {}", key);

		ScannerWrapper.ScannerType scannerType = scanOpts.scannerType; //scanner type
		int scanWidth;
		int scanHeight;
		int cardNv21BufSize;
		ByteBuffer frameBuffer;
		ByteBuffer frameRgbBuffer;


		// Skipping still reaches the end of the method, which sets isDone and returns
		// scanTaskResult with whatever scanResult holds.
		if (scanResult != null || scanner == null) {
			// we've already got the scan result or scanner has not yet prepared
		} else {
			
			// st marks the start of a scanFrame call and t holds its elapsed milliseconds; both
			// are reused by every attempt.
			long t=0, st=0;
			
			if (scanOpts.onlySsa == true) {
				// SSA only: scan the whole frame without cropping
				EdgeCorners corners = new EdgeCorners(new EdgeCorners.Point(0.0f,0.0f), 
								new EdgeCorners.Point(preprocessedData.getOriginalInputWidth()-1, 0.0f), 
								new EdgeCorners.Point(preprocessedData.getOriginalInputWidth()-1, preprocessedData.getOriginalInputHeight()-1), 
								new EdgeCorners.Point(0.0f, preprocessedData.getOriginalInputHeight()-1));

				boolean upsideDown = scanOpts.upsideDown;

				byte[] croppedFrame = preprocessedData.getNv21Buffer();
				byte[] croppedFrameRgb = preprocessedData.getRgbBuffer();

				// The scan size comes from the preprocessed buffer, while the corners above use
				// the original input size; a 1920x1080 input, for example, gives corners (0,0),
				// (1919,0), (1919,1079) and (0,1079).
				scanWidth = preprocessedData.getWidth();
				scanHeight = preprocessedData.getHeight();

				cardNv21BufSize = EngineUtil.getNV21BufferSize(scanWidth,scanHeight);
				// These are direct buffers sized for the NV21 and RGB images; each put() below
				// throws BufferOverflowException if its source array is larger than the space that
				// remains.
				frameBuffer = ByteBuffer.allocateDirect(cardNv21BufSize);
				frameRgbBuffer = ByteBuffer.allocateDirect(scanWidth*scanHeight*CardScanner.RESULT_IMG_CHANNEL);
				List<EdgeCorners> cornersList = preprocessedData.getCornerList();


				// An interrupt before scanning marks the result ABORTED without calling scanFrame.
				if (Thread.currentThread().isInterrupted()) {
					// set the result code to aborted
					scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
					scanResult = scanner.getScanResult();
					
				} else {

					frameBuffer.clear(); // explicitly clear the previous buffer's position
					frameBuffer.put(croppedFrame);

					frameRgbBuffer.clear(); // explicitly clear the previous buffer's position
					frameRgbBuffer.put(croppedFrameRgb);

					@SuppressWarnings({"rawtypes", "unchecked"})
					ScanResultWrapper.FrameProcessingResult fpr = new ScanResultWrapper.FrameProcessingResult(corners, scanWidth, scanHeight, upsideDown, "edge", Thread.currentThread().getName(), null, 0);

					st = System.currentTimeMillis();
					// Only the two wrapper exceptions are caught, and each maps to a result code
					// plus the scanner's current result; any other exception leaves call() once
					// the finally block has run.
					try {
						scanResult = scanner.scanFrame(key, frameBuffer, frameRgbBuffer, scanWidth, scanHeight, true, scanSingleFrame, scanOpts, fpr);
					} catch (ScannerRuntimeExceptionWrapper e) {
						scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
						scanResult = scanner.getScanResult();
						logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
					} catch (ScannerInitExceptionWrapper e) {
						scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
						scanResult = scanner.getScanResult();
						logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
					} finally {
						// Elapsed time is taken in finally so that it is measured even when
						// scanFrame throws, and reset() runs after every attempt, whether it
						// succeeded or failed.
						t = System.currentTimeMillis() - st;
						scanner.reset();
					}

					fpr.setTime(t);
					// put the partial result into the final scanResult
					scanResult.addFrameProcessingResult(fpr);

					// The key is set on whichever result object this attempt left in scanResult.
					scanResult.setKey(key);
					
				}
				
			} else {
				// Cropped scans use a fixed guide size: the passport width for PASSPORT scanners,
				// the regular width otherwise, and one shared height.
				scanWidth = scannerType == ScannerWrapper.ScannerType.PASSPORT ? CardScanner.GUIDE_FHD_PASSPORT_WIDTH : CardScanner.GUIDE_FHD_WIDTH;
				scanHeight = CardScanner.GUIDE_FHD_HEIGHT;
				cardNv21BufSize = EngineUtil.getNV21BufferSize(scanWidth,scanHeight);
				frameBuffer = ByteBuffer.allocateDirect(cardNv21BufSize);
				frameRgbBuffer = ByteBuffer.allocateDirect(scanWidth*scanHeight*CardScanner.RESULT_IMG_CHANNEL);
				// Each entry is one candidate card outline, and entries are tried in list order
				// until one yields a complete result.
				List<EdgeCorners> cornersList = preprocessedData.getCornerList();
				boolean upsideDown = scanOpts.upsideDown;
				byte[] frame = null;
				byte[] frameRgb = null;
				byte[] croppedFrame = null;
				byte[] croppedFrameRgb = null;
				ScanResultWrapper.FrameProcessingResult<?> fpr;

				// A null or empty corner list skips cropping and produces a new result with
				// ERR_CANNOT_FIND_CARD.
				if (cornersList != null && cornersList.size() > 0) {
					// The loop also checks the inherited isInterrupted flag, which the interrupt
					// checks below set before breaking.
					for (int i = 0; i < cornersList.size() && isInterrupted == false; i++) {
						
						EdgeCorners corners = cornersList.get(i);
						if (Thread.currentThread().isInterrupted()) {
							isInterrupted = true;
							break;
						}
						
						// Both crops use the same corners and target size; the only difference is
						// the last argument, 0 for the NV21 buffer and 1 for the RGB buffer.
						croppedFrame = CardScanner.cropFrame(preprocessedData.getNv21Buffer(), preprocessedData.getWidth(), preprocessedData.getHeight(), corners, scanWidth, scanHeight, 0);
						croppedFrameRgb = CardScanner.cropFrame(
								preprocessedData.getRgbBuffer(), 
								preprocessedData.getWidth(), 
								preprocessedData.getHeight(), 
								corners, 
								scanWidth, 
								scanHeight, 
								1
								); 


						// A failed NV21 crop records ERR_CANNOT_CROP_CARD, and the loop moves on
						// to the next corner set.
						if (croppedFrame == null) {
							// the card could not be cropped
							scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_CROP_CARD);
							scanResult = scanner.getScanResult();
						} else {

							// This second interrupt check sits between cropping and scanning;
							// breaking here leaves isInterrupted set, so the result becomes
							// ABORTED after the loop.
							if (Thread.currentThread().isInterrupted()) {
								isInterrupted = true;
								break;
							}
							
							frameBuffer.clear(); // explicitly clear the previous buffer's position
							frameBuffer.put(croppedFrame);

							frameRgbBuffer.clear(); // explicitly clear the previous buffer's position
							frameRgbBuffer.put(croppedFrameRgb);
							
							// Records this attempt's corners, size and orientation; scanFrame
							// receives the record, and it is appended to scanResult afterwards.
							fpr = new ScanResultWrapper.FrameProcessingResult<>(corners, scanWidth, scanHeight, upsideDown, "edge", Thread.currentThread().getName(), null, 0);

							st = System.currentTimeMillis();
							try {
								scanResult = scanner.scanFrame(key, frameBuffer, frameRgbBuffer, scanWidth, scanHeight, true, scanSingleFrame, scanOpts, fpr);
							} catch (ScannerRuntimeExceptionWrapper e) {
								scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
								scanResult = scanner.getScanResult();
								logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
							} catch (ScannerInitExceptionWrapper e) {
								scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
								scanResult = scanner.getScanResult();
								logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
							} finally {
								t = System.currentTimeMillis() - st;
								scanner.reset();
							}

							fpr.setTime(t);
							// put the partial result into the final scanResult
							scanResult.addFrameProcessingResult(fpr);

							scanResult.setKey(key);
							
							// A complete result ends the loop before the rotated retry, so later
							// corner sets are not tried.
							if (scanResult.isComplete()) {
								break;
							}
							

							// retry with the rotated frame
							if (isInterrupted == false) {
								// The rotated retry reuses the same direct buffers, so the rotated
								// arrays must fit their capacity; its record flips upsideDown to
								// mark the opposite orientation.
								frame = CardScanner.rotateFrame(croppedFrame, scanWidth, scanHeight, false);
								frameBuffer.clear(); // explicitly clear the previous buffer's position
								frameBuffer.put(frame);

								frameRgb = CardScanner.rotateFrameRgb(croppedFrameRgb, scanWidth, scanHeight, false);
								frameRgbBuffer.clear(); // explicitly clear the previous buffer's position
								frameRgbBuffer.put(frameRgb);
								fpr = new ScanResultWrapper.FrameProcessingResult<>(corners, scanWidth, scanHeight, !upsideDown, "edge", Thread.currentThread().getName(), null, 0);
								
								st = System.currentTimeMillis();
								try {
									scanResult = scanner.scanFrame(key, frameBuffer, frameRgbBuffer,scanWidth, scanHeight, true, scanSingleFrame, scanOpts, fpr);
								} catch (ScannerRuntimeExceptionWrapper e) {
									scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
									scanResult = scanner.getScanResult();
									logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
								} catch (ScannerInitExceptionWrapper e) {
									scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
									scanResult = scanner.getScanResult();
									logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
								} finally {
									t = System.currentTimeMillis() - st;
									scanner.reset();
								}
								fpr.setTime(t);
								// put the partial result into the final scanResult
								scanResult.addFrameProcessingResult(fpr);
								scanResult.setKey(key);

								// The loop stops if the rotated scan completes; otherwise it goes
								// on to the next corner set.
								if (scanResult.isComplete() == true) {
									break;
								}
							}
							
						}
					}

					// An interrupt at any point in the loop replaces the collected result with the
					// scanner's result under ABORTED.
					if (isInterrupted == true) {
						// set the result code to aborted
						scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
						scanResult = scanner.getScanResult();
					}

				} else {
					// no card found
					scanResult = CardScanner.getNewScanResult(scanResultType, scannerType, ScannerWrapper.ScannerResultCode.ERR_CANNOT_FIND_CARD);
				}
				
				// The fallback runs only when the cropped path, or the no-card result, is
				// incomplete and doOCR is false; the results of the cropped attempts are
				// discarded.
				if (!scanResult.isComplete() && scanOpts.doOCR == false) {
					// fall back to an SSA scan of the whole frame
					scanResult = null; 
					if (scanResult == null && scanner != null) {
						// Sets onlySsa on the scanOpts object that is passed to scanFrame below,
						// matching the whole-frame path; the change stays on that object after
						// call() returns.
						scanOpts.onlySsa = true;
						EdgeCorners corners = new EdgeCorners(
								new EdgeCorners.Point(0.0f,0.0f), 
								new EdgeCorners.Point(preprocessedData.getOriginalInputWidth()-1, 0.0f), 
								new EdgeCorners.Point(preprocessedData.getOriginalInputWidth()-1, preprocessedData.getOriginalInputHeight()-1), 
								new EdgeCorners.Point(0.0f, preprocessedData.getOriginalInputHeight()-1)
								);

						croppedFrame = preprocessedData.getNv21Buffer();
						croppedFrameRgb = preprocessedData.getRgbBuffer();

						// The buffers are reallocated at whole-frame size, because the earlier
						// ones were sized for the guide dimensions.
						scanWidth = preprocessedData.getWidth();
						scanHeight = preprocessedData.getHeight();
						cardNv21BufSize = EngineUtil.getNV21BufferSize(scanWidth,scanHeight);
						frameBuffer = ByteBuffer.allocateDirect(cardNv21BufSize);
						frameRgbBuffer = ByteBuffer.allocateDirect(scanWidth*scanHeight*CardScanner.RESULT_IMG_CHANNEL);

						if (Thread.currentThread().isInterrupted()) {
							// set the result code to aborted
							scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
							scanResult = scanner.getScanResult();

						} else {
							frameBuffer.clear(); // explicitly clear the previous buffer's position
							frameBuffer.put(croppedFrame);

							frameRgbBuffer.clear(); // explicitly clear the previous buffer's position
							frameRgbBuffer.put(croppedFrameRgb);

							@SuppressWarnings({"rawtypes", "unchecked"})
							ScanResultWrapper.FrameProcessingResult ssaFpr = new ScanResultWrapper.FrameProcessingResult(corners, scanWidth, scanHeight, upsideDown, "edge", Thread.currentThread().getName(), null, 0);

							st = System.currentTimeMillis();
							try {
								scanResult = scanner.scanFrame(key, frameBuffer, frameRgbBuffer, scanWidth, scanHeight, true, scanSingleFrame, scanOpts, ssaFpr);
							} catch (ScannerRuntimeExceptionWrapper e) {
								scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
								scanResult = scanner.getScanResult();
								logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
							} catch (ScannerInitExceptionWrapper e) {
								scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
								scanResult = scanner.getScanResult();
								logger.error(String.format("%s message: %s", logHeader, e.getMessage()), e);
							} finally {
								t = System.currentTimeMillis() - st;
								scanner.reset();
							}
							
							ssaFpr.setTime(t);
							// put the partial result into the final scanResult
							scanResult.addFrameProcessingResult(ssaFpr);
							scanResult.setKey(key);
						} 
					}
				} 
				
			}
			
			// Runs once after all attempts on every scanning path, aborted ones included.
			scanner.clearScanner();
		}

		// isDone is set even when scanning was skipped at the top.
		isDone = true;
		
		// The returned scanTaskResult carries the last scanResult, which is null if scanning was
		// skipped with no prior result, together with the scanner.
		scanTaskResult.setScanResult(scanResult);
    	scanTaskResult.setScanner(scanner);
    	
    	logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "edge based scanning end, key: {}", key);
		return scanTaskResult;

	}
}
