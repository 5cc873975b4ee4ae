/*
 * Runs one card scan on a small thread pool and turns its outcome into a result with a cropped
 * card frame and a masked copy. startScan must be called first: it checks the parameters,
 * preprocesses only the first input frame and submits an edge-based scan task. getScanResult then
 * waits on the completion service for a complete result or a timeout. After that it crops the card
 * frame from the preprocessed RGB buffer and blacks out identifier regions in a copy. The fields
 * scanResult, preprocessedData and successTask carry state from the first call to the second, and
 * the finally block stops leftover tasks and shuts the service down.
 */
package com.norsania.mi.concurrency;

import com.norsania.mi.BuildConfig;
import com.norsania.mi.concurrency.data.ScanTaskResult;
import com.norsania.mi.data.EdgeCorners;
import com.norsania.mi.data.InputDataWrapper;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.CommonIDScanResult;
import com.norsania.mi.data.result.DriverLicenseScanResult;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.EngineScanOptions;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.engine.ScannerWrapper.IDCardType;
import com.norsania.mi.engine.ScannerWrapper.ScannerResultCode;
import com.norsania.mi.engine.ScannerWrapper.ScannerType;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;
import com.norsania.mi.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardScanTaskManager<T extends ScanTask, I extends InputDataWrapper> {	
	private static Logger logger = LoggerFactory.getLogger(BuildConfig.LOGGER_NAME);
	/**
	 * Wraps the fixed pool built in the constructor; getScanResult polls it for finished futures
	 * and finally calls shutdownNow on it.
	 */
	ScanCompletionService completionService;
	/**
	 * Sets the pool's thread count and matches the four slots of successTask.
	 */
	final int numOfMaxTask = 4;

	List<T> workerList;
	/**
	 * Futures still to be collected; finished ones are removed in getScanResult, and those left
	 * are stopped and cancelled in its finally block.
	 */
	List<Future<ScanTaskResult>> waitingFutureList;
		
	String key;
	ArrayList<I> inputList;
	EngineScanOptions scanOpts;
	String tesseractDir;
	Class<? extends ScanResultWrapper> scanResultType;
	/**
	 * Set early when parameter checks or preprocessing fail, or later by the first complete task
	 * result; while it stays null, startScan submits work and getScanResult keeps polling.
	 */
	ScanResultWrapper scanResult;
	PreprocessedData preprocessedData;

    /**
     * One flag per task id, with index equal to task id; only the id of the task whose result was
     * kept is set to true before it is attached to the result.
     */
    boolean[] successTask = {
        false, false, false, false
    };
    
    /**
     * Stays -1 unless a task delivers a complete result, so a timeout or error marks no task as
     * successful.
     */
    int scanResultTaskId = -1;
    
    ScanResultWrapper tempResult;
    int tempTaskId;
    
	/**
	 * Seconds to wait for each finished task; a value of 0 or less makes getScanResult block with
	 * take() and wait with no limit.
	 */
	int timeout = 10 /* sec */;
	static final String ENV_TIMEOUT = "scan.timeout";
	
	public CardScanTaskManager(String key, ArrayList<I> inputList, EngineScanOptions scanOpts,
			String tesseractDir, Class<? extends ScanResultWrapper> scanResultType) {
		ExecutorService executorService = Executors.newFixedThreadPool(numOfMaxTask);
		completionService = new ScanCompletionService(executorService);
		workerList = new ArrayList<T>();
		waitingFutureList = new ArrayList<Future<ScanTaskResult>>();
		
		this.key = key;
		this.inputList = inputList;
		this.scanOpts = scanOpts;
		this.tesseractDir = tesseractDir;
		this.scanResultType = scanResultType;
		// Reads the override from the JVM system property scan.timeout. A non-numeric value such
		// as "abc" fails to parse and leaves the 10-second default. A value of "0" switches
		// getScanResult to an unbounded wait.
		String envTimeout = System.getProperty(ENV_TIMEOUT);
		if (envTimeout != null && !""
		.equals(envTimeout)) {
			int timeoutEnvVal = timeout;
			try {
				timeoutEnvVal = Integer.parseInt(envTimeout);
			} catch (NumberFormatException e) {}
			timeout = timeoutEnvVal;
		}
	}

	private void addWorker(T worker) {
		workerList.add(worker);
	}

	private void addWorkers(final List<T> workers) {
		workerList.addAll(workers);
	}

	/**
	 * The result code is checked first; any non-success code, or a thrown init or runtime
	 * exception turned into ERR_INIT_SCANNER, leaves scanResult set so preprocessing is skipped.
	 * The engine-version exception is not caught here and reaches the caller of startScan.
	 */
	@SuppressWarnings("unchecked")
	private void preprocess() throws ScannerInitExceptionWrapper,
			ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
		
		try {
			ScannerResultCode resultCode = CardScanner.checkParams(key, scanOpts, inputList, tesseractDir);
			if (resultCode != ScannerResultCode.SUCCESS) {
				scanResult = CardScanner.getNewScanResult(scanResultType, scanOpts.scannerType, resultCode);				
			}
		} catch (ScannerInitExceptionWrapper | ScannerRuntimeExceptionWrapper e) {			
			scanResult = CardScanner.getNewScanResult(scanResultType, scanOpts.scannerType, ScannerResultCode.ERR_INIT_SCANNER);
			logger.error("failed to check parameters during preprocessing on thread task.");
		}
		if (scanResult == null) {						
			if (inputList.size() > 1) {
				logger.info("input list size is over 1 on thread scan task. use only the first frame for thread scan.");
			}
        	// Only index 0 is used, so this needs a non-empty input list; extra frames are
        	// ignored, as the log line above says.
        	final I id = inputList.get(0);
        	// This changes the caller's EngineScanOptions object itself, so the change is also
        	// seen by the task built from the same options.
        	scanOpts.limitAngle = false;        	
        	preprocessedData = CardScanner.preprocess(key, scanOpts, id, true);             
        }
	}

	/**
	 * Must run before getScanResult. Every early return leaves scanResult set, so getScanResult
	 * skips polling and returns that error result.
	 */
	public void startScan() throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {		
		if (scanOpts == null) {
			scanResult = CardScanner.getNewScanResult(scanResultType, ScannerType.UNKNOWN, ScannerResultCode.ERR_INIT_SCANNER);
            return;
        }	
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "start preprocessing in thread scanning, key: {}", key);
		preprocess();
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "end preprocessing in thread scanning, key: {}", key);
		if (scanResult != null) {
			return;
		}
		// A null preprocessing result is reported as ERR_EMPTY_BUFFER. A non-null one with a
		// failure code has that code passed on as the scan result.
		if (preprocessedData == null) {
			scanResult = CardScanner.getNewScanResult(scanResultType, scanOpts.scannerType, ScannerResultCode.ERR_EMPTY_BUFFER);
            return;
		} else if (preprocessedData.getResultCode() != ScannerResultCode.SUCCESS) {
			scanResult =  CardScanner.getNewScanResult(scanResultType, scanOpts.scannerType, preprocessedData.getResultCode());
			return;
		}
		tempResult = null;
		// The task id 0 is the index later written into successTask.
		EdgeBaseScanTask ebst = new EdgeBaseScanTask(0, key, preprocessedData, scanOpts, tesseractDir, scanResultType);
		
		// Unchecked cast: the edge task is stored as the generic worker type T.
		addWorker((T) ebst);

		if (scanResult == null) {
			for (T worker : workerList) {
				waitingFutureList.add(completionService.submit(worker));
			}
		}
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "job registered in thread scanning, key: {}", key);
	}

	/**
	 * Blocks until a task returns a complete result, the timeout passes, or no tasks remain. A
	 * task that finishes with an incomplete result or throws is removed and polling goes on. If
	 * nothing completes, the result falls through to ERR_CANNOT_RECOG_CARD.
	 */
	public ScanResultWrapper getScanResult() {
		try {
			boolean scanning = scanResult == null;

			// isRemainingTask guards the loop so take() or poll() are not called once every
			// submitted task has been collected.
			while (completionService.isRemainingTask() && scanning) {
				Future<ScanTaskResult> completeTask = null;
				if (timeout > 0) {
					completeTask = completionService.poll(timeout, TimeUnit.SECONDS);
				} else {
					completeTask = completionService.take();
				}
				if (completeTask != null) {
					if (completeTask.isDone()) {						
						ScanTaskResult scanTaskResult = null;
						try {
							scanTaskResult = completeTask.get();
						} catch (ExecutionException e) {							
							logger.error("failed to get completed task, message: ", e);
						}
						if (scanTaskResult != null) {
							ScanResultWrapper srw = scanTaskResult.getScanResult();
							if(srw.isComplete()) {
							    scanResult = srw;
					            scanResultTaskId = scanTaskResult.getTaskId();
					            scanning = false;
							}
						}
						waitingFutureList.remove(completeTask);
					}
				} else {
					// poll returned null, meaning no task finished within timeout seconds, so the
					// scan stops with ERR_TIMEOUT and no task is marked successful.
					scanResult = CardScanner.getNewScanResult(scanResultType, scanOpts.scannerType, ScannerResultCode.ERR_TIMEOUT);
					scanning = false;
					logger.error("scan task is cancelled due to a timeout, scan task key: " + this.key + ", timeout: " + timeout);
				}

            }
            // Runs when the loop ended by a complete result or a timeout, or when scanResult was
            // already set before the loop, as long as preprocessing produced data. It then builds
            // the frame images from the preprocessed buffer.
            if( !scanning && preprocessedData != null ) {
                ScannerType scannerType = scanOpts.scannerType;
                // Passports use a wider guide width; the guide height is shared by every scanner
                // type.
                int scanWidth = scannerType == ScannerType.PASSPORT ? CardScanner.GUIDE_FHD_PASSPORT_WIDTH : CardScanner.GUIDE_FHD_WIDTH;
                int scanHeight = CardScanner.GUIDE_FHD_HEIGHT;
                
                List<ScanResultWrapper.FrameProcessingResult> fpr_list = scanResult.getFrameScanResultList();
                EdgeCorners corners = null;
                {
                    // The corners of the last frame result in the list are used; with an empty
                    // list no frame image is cut.
                    if( fpr_list.size() > 0 ) corners = fpr_list.get( fpr_list.size() - 1 ).getCorners();
                }
                
                byte[] frameImage = null;
                int frameImageWidth = CardScanner.RESULT_FRAME_WIDTH, frameImageHeight = CardScanner.RESULT_FRAME_HEIGHT;
                // A landscape source swaps the output frame's width and height. For example, a
                // source wider than tall yields RESULT_FRAME_HEIGHT by RESULT_FRAME_WIDTH.
                if( preprocessedData.getWidth() > preprocessedData.getHeight() ) {
                    // for Rotation
                    frameImageWidth = CardScanner.RESULT_FRAME_HEIGHT;
                    frameImageHeight = CardScanner.RESULT_FRAME_WIDTH;
                }
                if( corners != null ) {
                    frameImage = CardScanner.getFrameImage( preprocessedData.getRgbBuffer(), preprocessedData.getWidth(), preprocessedData.getHeight(), corners, scanWidth, scanHeight, frameImageWidth, frameImageHeight );
                }
                if( frameImage != null ) {
                    CommonIDScanResult cisr = (CommonIDScanResult)scanResult.getScanDetail();
                    cisr.setUnmarkedFrame( frameImage );
                    cisr.setFrameWidth( frameImageWidth );
                    cisr.setFrameHeight( frameImageHeight );
                }
                int[] mask_rect_id_number_array = scanResult.getMask_rect_id_number_array();
                int[] mask_rect_license_number_array = scanResult.getMask_rect_license_number_array();
                int[] mask_rect_kor_personal_num_array = scanResult.getMask_rect_kor_personal_num_array();
                int[] mask_rect_passport_jumin_num_array = scanResult.getMask_rect_passport_jumin_num_array();
                int[] mask_rect_passport_num1_array = scanResult.getMask_rect_passport_num1_array();
                int[] mask_rect_passport_num2_array = scanResult.getMask_rect_passport_num2_array();
                
                byte[] maskFrameImage = null;
                // imageMasking writes into the array in place, so masking is done on a copy to
                // keep the unmarked frame set above unchanged.
                if ( frameImage != null ) {
                    maskFrameImage = Arrays.copyOf( frameImage, frameImage.length );
                }
                if( maskFrameImage != null ) {
                    CommonIDScanResult cisr = (CommonIDScanResult)scanResult.getScanDetail();
                    // Each rectangle array is read as x, y, width, height from indices 0 to 3.
                    // Passports mask up to four regions. Other card types mask the ID number, and
                    // driver licenses also mask the license number.
                    if ( cisr.getType() == IDCardType.PASSPORT ) {
                        if (mask_rect_kor_personal_num_array != null) {
                            imageMasking( maskFrameImage, frameImageWidth, frameImageHeight, mask_rect_kor_personal_num_array[0], mask_rect_kor_personal_num_array[1], mask_rect_kor_personal_num_array[2], mask_rect_kor_personal_num_array[3] );
                        } else {
                            System.out.println( "imageMasking mask_rect_id_number_array is null" );
                        }
                        if (mask_rect_passport_jumin_num_array != null) {
                            imageMasking( maskFrameImage, frameImageWidth, frameImageHeight, mask_rect_passport_jumin_num_array[0], mask_rect_passport_jumin_num_array[1], mask_rect_passport_jumin_num_array[2], mask_rect_passport_jumin_num_array[3] );
                        } else {
                            System.out.println( "imageMasking mask_rect_id_number_array is null" );
                        }
                        if (mask_rect_passport_num1_array != null) {
                            imageMasking( maskFrameImage, frameImageWidth, frameImageHeight, mask_rect_passport_num1_array[0], mask_rect_passport_num1_array[1], mask_rect_passport_num1_array[2], mask_rect_passport_num1_array[3] );
                        } else {
                            System.out.println( "imageMasking mask_rect_id_number_array is null" );
                        }
                        if (mask_rect_passport_num2_array != null) {
                            imageMasking( maskFrameImage, frameImageWidth, frameImageHeight, mask_rect_passport_num2_array[0], mask_rect_passport_num2_array[1], mask_rect_passport_num2_array[2], mask_rect_passport_num2_array[3] );
                        } else {
                            System.out.println( "imageMasking mask_rect_id_number_array is null" );
                        }
                    } else {
                        
                        if (mask_rect_id_number_array != null) {
                            imageMasking( maskFrameImage, frameImageWidth, frameImageHeight, mask_rect_id_number_array[0], mask_rect_id_number_array[1], mask_rect_id_number_array[2], mask_rect_id_number_array[3] );
                        } else {
                            System.out.println( "imageMasking mask_rect_id_number_array is null" );
                        }
                        if ( cisr.getType() == IDCardType.DRIVER_LICENSE ) {
                            if (mask_rect_license_number_array != null) {
                                imageMasking( maskFrameImage, frameImageWidth, frameImageHeight, mask_rect_license_number_array[0], mask_rect_license_number_array[1], mask_rect_license_number_array[2], mask_rect_license_number_array[3] );
                            } else {
                                System.out.println( "imageMasking mask_rect_id_number_array is null" );
                            }
                        }
                    }

                    cisr.setMarkedFrame( maskFrameImage );
                }
                
            }
		} catch (InterruptedException e) {
			logger.error("failed to get scan result, message: ", e);
		} finally {
			// Each leftover future gets 100 ms to yield its result so its scanner can be stopped
			// and cleared, then it is cancelled with interruption. A TimeoutException from get
			// falls into the generic catch below.
			for (Future<ScanTaskResult> future : waitingFutureList) {
				try {
					ScanTaskResult taskResult = future.get(100, TimeUnit.MILLISECONDS);
					if (taskResult != null) {
						CardScanner scanner = taskResult.getScanner();
						if (scanner != null) {
							scanner.stopScanTask();
							scanner.clearScanner();
						}
					}
				} catch (InterruptedException | ExecutionException | ScannerInitExceptionWrapper e) {
					logger.error("failed to force terminate remaining tasks");
				} catch (Exception e) {					
					// catch all exceptions of future.get method
				} finally {
					future.cancel(true);
				}
			}				
			completionService.shutdownNow();
			workerList.clear();
			waitingFutureList.clear();
		}
		
		// The bounds check keeps a task id outside 0 to 3 from indexing past the four flags.
		if( scanResultTaskId >= 0 && scanResultTaskId < successTask.length ) {
            successTask[scanResultTaskId] = true;
        }
        
        if( scanResult == null ) {
            scanResult = CardScanner.getNewScanResult(scanResultType, scanOpts.scannerType, ScannerResultCode.ERR_CANNOT_RECOG_CARD);
        }
        
        scanResult.setSuccessTask( successTask );

		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "get scan result in thread scanning, key: {}", key);

		return scanResult;
	}
	
	/**
	 * Blacks out one rectangle in place after shifting it by a fixed offset. The offset is (170,
	 * 238) for a landscape frame and (60, 348) otherwise, so a landscape X of 10 becomes 180. The
	 * bounds are checked after the shift, and a rectangle that falls outside is logged and left
	 * unpainted.
	 */
	private void imageMasking( byte[] image, int imgWidth, int imgHeight,
			                   int X, int Y, int width, int height) {
        
        int channels = CardScanner.RESULT_IMG_CHANNEL;
        if( imgWidth > imgHeight ) {
            X += 170;
            Y += 238;
        } else {
            X += 60;
            Y += 348;
        }
		
		if( image == null ) {
            System.out.println( "imageMasking image is null" );
            return;
        }
        
        if( imgWidth == 0 || imgHeight == 0 ||
            X + width > imgWidth || Y + height > imgHeight ||
            X < 0 || Y < 0 || width < 0 || height < 0) {
            System.out.println( "error imageMasking imgWidth " + Integer.toString( imgWidth ) +
                                " imgHeight " + Integer.toString( imgHeight ) + " X " + Integer.toString( X ) +
                                " Y " + Integer.toString( Y ) + " width " + Integer.toString( width ) +
                                " height " + Integer.toString( height ) );
            return;
        }
		
		// fill the rectangle with opaque black
		for( int y = Y; y < Y + height; y++ ) {
		    for( int x = X; x < X + width; x++ ) {
		        // Pixel offsets are (y × imgWidth + x) × channels. With imgWidth 100, x 2 and y 1,
		        // the pixel starts at 102 × channels. Its first three bytes become 0 and the
		        // fourth becomes -1, which is 0xFF unsigned.
		        image[(y * imgWidth + x) * channels + 0] = 0;
		        image[(y * imgWidth + x) * channels + 1] = 0;
		        image[(y * imgWidth + x) * channels + 2] = 0;
		        image[(y * imgWidth + x) * channels + 3] = -1;
		    }
		}
    }
	
	/**
	 * Only ID_AUTO results are checked. A driver license needs registration number, issued date
	 * and driver number to be non-empty, and a resident registration card needs registration
	 * number, issued date and name. Every other type or scanner returns true, and a null result
	 * returns false.
	 */
	private boolean isNecessaryRecognizedInfo(ScanResultWrapper result) {
		if (result == null) {
			return false;
		}

		ScannerType scannerType = result.getScannerType();
		if (scannerType == ScannerType.ID_AUTO) {
			CommonIDScanResult cisr = (CommonIDScanResult) result.getScanDetail();
			IDCardType idType = cisr.getType();
			if (idType == IDCardType.DRIVER_LICENSE) {
				DriverLicenseScanResult dlsr = (DriverLicenseScanResult) cisr;
				if (Util.isEmpty(dlsr.getRegistrationNum()) || Util.isEmpty(dlsr.getIssuedDate())
						|| Util.isEmpty(dlsr.getDriverNumber())) {
					return false;
				}
			} else if (idType == IDCardType.RESIDENT_REGISTRATION) {
				if (Util.isEmpty(cisr.getRegistrationNum()) || Util.isEmpty(cisr.getIssuedDate())
						|| Util.isEmpty(cisr.getName())) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Acts as a comparator over ID_AUTO results of the same scanner type by counting filled
	 * fields. It counts three for a driver license and two for a resident registration card. It
	 * returns -1 when the first result has more, so an ascending sort puts richer results first. A
	 * license with two fields against one with all three returns 1, and null, identical or
	 * mismatched inputs return 0.
	 */
	private int compareScanResults(ScanResultWrapper result1, ScanResultWrapper result2) {
		if (result1 == null || result2 == null) {
			return 0;
		}
		ScannerType scanner1Type = result1.getScannerType();
		ScannerType scanner2Type = result2.getScannerType();
		if (result1 == result2) {
			return 0;
		} else if (scanner1Type != scanner2Type) {
			return 0;
		} else if (scanner1Type == ScannerType.ID_AUTO && scanner2Type == ScannerType.ID_AUTO) {
			int result1InfoCnt = 0;
			int result2InfoCnt = 0;

			CommonIDScanResult cisr = (CommonIDScanResult) result1.getScanDetail();
			IDCardType idType = cisr.getType();
			if (idType == IDCardType.DRIVER_LICENSE) {
				DriverLicenseScanResult dlsr = (DriverLicenseScanResult) cisr;				
				if (!Util.isEmpty(cisr.getRegistrationNum())) {
					result1InfoCnt++;
				}
				if (!Util.isEmpty(cisr.getIssuedDate())) {
					result1InfoCnt++;
				}
				if (!Util.isEmpty(dlsr.getDriverNumber())) {
					result1InfoCnt++;
				}
			} else if (idType == IDCardType.RESIDENT_REGISTRATION) {
				if (!Util.isEmpty(cisr.getRegistrationNum())) {
					result1InfoCnt++;
				}
				if (!Util.isEmpty(cisr.getIssuedDate())) {
					result1InfoCnt++;
				}				
			}
			
			cisr = (CommonIDScanResult) result2.getScanDetail();
			idType = cisr.getType();
			if (idType == IDCardType.DRIVER_LICENSE) {
				DriverLicenseScanResult dlsr = (DriverLicenseScanResult) cisr;
				if (!Util.isEmpty(cisr.getRegistrationNum())) {
					result2InfoCnt++;
				}
				if (!Util.isEmpty(cisr.getIssuedDate())) {
					result2InfoCnt++;
				}
				if (!Util.isEmpty(dlsr.getDriverNumber())) {
					result2InfoCnt++;
				}
			} else if (idType == IDCardType.RESIDENT_REGISTRATION) {
				if (!Util.isEmpty(cisr.getRegistrationNum())) {
					result2InfoCnt++;
				}
				if (!Util.isEmpty(cisr.getIssuedDate())) {
					result2InfoCnt++;
				}				
			}
			
			if (result1InfoCnt == result2InfoCnt) {
				return 0;
			} else if (result1InfoCnt > result2InfoCnt) {
				return -1;
			} else if (result1InfoCnt < result2InfoCnt) {
				return 1;
			}
			
			return 0;
		} else {
			return 0;
		}		
	}
}
