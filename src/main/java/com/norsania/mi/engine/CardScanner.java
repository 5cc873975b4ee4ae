/*
 * Wraps a native OCR engine that scans cards and documents from JPEG or PNG images. The static
 * steps run in order: checkParams loads and checks the native libraries and the data directory,
 * preprocess decodes each input into NV21 and RGBA buffers and can search it for card corner
 * candidates, and getScanner builds an instance whose initEngine opens a native handle. scanList
 * then crops each candidate to a fixed size, scans it upright and rotated 180 degrees through
 * scanFrame, and stops at the first complete result; scanThread hands the same job to
 * CardScanTaskManager. An instance holds the engine handle, its OcrConfig, a frame counter, an
 * abort flag and the ScanResultWrapper it returns, and clearScanner releases the handle.
 */
package com.norsania.mi.engine;

import com.norsania.license.util.Util;
import com.norsania.mi.concurrency.CardScanTaskManager;
import com.norsania.mi.data.EdgeCorners;
import com.norsania.mi.data.InputDataWrapper;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.ScanResult;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.util.EngineUtil;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerExceptionHandler;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CardScanner class is processing scanner (such as ID card and Credit card) for MI ID library
 */
public class CardScanner {
    /**
     * setGuideLine matches camera preview sizes against these. preprocess also uses RES_FHD_WIDTH
     * as the cap on the longer side in either orientation, so a 4000x3000 photo becomes 1920x1440
     * and a 3000x4000 one becomes 1440x1920.
     */
    public static final float A4_WHR = 210f / 297;
    public static final int RES_FHD_WIDTH = 1920;
    public static final int RES_FHD_HEIGHT = 1080;
    public static final int RES_HD_WIDTH = 1280;
    public static final int RES_HD_HEIGHT = 720;
    public static final int RES_VGA_WIDTH = 640;
    public static final int RES_VGA_HEIGHT = 480;
    public static final int RES_DOC_WIDTH = 2479;
    public static final int RES_DOC_HEIGHT = 3508;
    /**
     * GUIDE_FHD_WIDTH x GUIDE_FHD_HEIGHT (960x604) has several uses: scanList crops each card
     * candidate to this size, setGuideLine passes it as the guide for cropped input, and
     * preprocess resizes multi-frame ID input to it. Passports use GUIDE_FHD_PASSPORT_WIDTH with
     * the same height.
     */
    public static final int GUIDE_FHD_WIDTH = 960;
    public static final int GUIDE_FHD_HEIGHT = 604;
    public static final int GUIDE_FHD_PASSPORT_WIDTH = 858;
    public static final int GUIDE_HD_WIDTH = 642;
    public static final int GUIDE_HD_HEIGHT = 404;
    public static final int GUIDE_VGA_WIDTH = 428;
    public static final int GUIDE_VGA_HEIGHT = 270;

    /**
     * These are the values meant for scanMode. setScanMode stores any int without checking it
     * against these three.
     */
    public static final int SCAN_MODE_EMBOSS = 0;
    public static final int SCAN_MODE_PRINT = 1;
    public static final int SCAN_MODE_UNKNOWN = 2;

    private int scanMode = SCAN_MODE_UNKNOWN;
    public void setScanMode(int mode) {
        scanMode = mode;
    }
    public int getScanMode() {
        return scanMode;
    }

    /**
     * RESULT_IMG_CHANNEL is the bytes per pixel of every RGBA buffer this class allocates, so a
     * 960x604 crop takes 960*604*4 = 2,319,360 bytes.
     */
    public static final int RESULT_PORTRAIT_WIDTH = 310;
    public static final int RESULT_PORTRAIT_HEIGHT = 375;
    public static final int RESULT_CARD_WIDTH = 960;
    public static final int RESULT_CARD_HEIGHT = 604;
    public static final int RESULT_FRAME_WIDTH = 1080;
    public static final int RESULT_FRAME_HEIGHT = 1300;
    public static final int RESULT_IMG_CHANNEL = 4;

    /**
     * getScanner compares LIB_FACE_DETECTION_OPENCV with "opencv", so whenever findFace is set the
     * face data file path must be given and must exist.
     */
    static final String LIB_FACE_DETECTION_OFF = "off";
    static final String LIB_FACE_DETECTION_DLIB = "dlib";
    static final String LIB_FACE_DETECTION_OPENCV = "opencv";

    final public static String LOGGER_NAME = "com.norsania.mi.engine";
    /**
     * One logger is shared by all instances and static methods. Timing lines carry
     * ScannerWrapper.DEBUG_TIME_MARKER and sequential-scan lines carry DEBUG_SEQ_MARKER.
     */
    private static Logger logger = LoggerFactory.getLogger(LOGGER_NAME);
    private static final String logHeader = "[Scanner]";

    /**
     * Set once registerGlobalExceptionHandler has installed ScannerExceptionHandler, so later
     * getScanner calls skip installing it again.
     */
    private static boolean isRegisteredExceptionHandler = false;

    /**
     * Only the four-argument constructor builds this from EngineScanOptions. initEngine,
     * scanFrame, reset and destroyScanner read it directly, while getEngineErrorCode also handles
     * it being null.
     */
    private OcrConfig ocrConfig;
    /**
     * Root folder of the engine data; getScanner expands a leading ~ before storing it. initEngine
     * checks that it is a directory, and isValidTesseractFile looks in its tessdata subfolder.
     */
    private String tessDirPath;

    /**
     * Native engine handle, 0 when none is open. initEngine stores the OcrEngine.init result here
     * only after both data checks pass, and destroyScanner sets it back to 0 after releasing it.
     */
    private long handle = 0;
    /**
     * Running count of frames handed to the engine. scanFrame and scanFullFrame pass it
     * post-incremented, incIndexOfFrame advances it for candidates that could not be cropped or
     * rotated, and initEngine resets it to 0.
     */
    private int indexOfFrame = 0;

    /**
     * The concrete result class, which getNewScanResult instantiates reflectively.
     */
    Class<? extends ScanResultWrapper> scanResultType;
    /**
     * The result this scanner returns. It starts with ERR_INIT_SCANNER, and scanFrame replaces it
     * with whatever OcrEngine.detectCardInfo returns.
     */
    ScanResultWrapper scanResult;
    EngineScanOptions engineScanOptions;

    /**
     * stopScanTask sets this flag, and scanFrame and the loops in scanList poll it. Nothing clears
     * it, so a stopped scanner stays aborted.
     */
    AtomicBoolean isAborted = new AtomicBoolean(false);

    public static final String DELIMITER = "/";
    /**
     * Set once when the class loads, from the system property read in the static block below.
     */
    public static boolean debugMode;
    public static final String MIMETYPE_JPEG = "image/jpeg";
    public static final String MIMETYPE_PNG = "image/png";
    /**
     * A relative folder, so debug dumps land under the process working directory. File names are
     * built from this folder, the request key and a suffix.
     */
    public static final String extractDirName = "extracted_frame";

    // debug mode is enabled by the system property "norsania.mi.debug"
    static {
        debugMode = false;
        // Only a case-insensitive "true" enables debug mode. An absent property, or any exception
        // while reading it such as a SecurityException, leaves it false.
        try {
            String debugString = System.getProperty("norsania.mi.debug");
            if (debugString != null) {
                debugMode = debugString.equalsIgnoreCase("true");
            }
        } catch (Exception e) {
        }
    }

    /**
     * getValue gives the integer passed to native calls; for example, detectCard receives
     * YUV_NV21.getValue() as its pixel format. preprocess maps only the JPEG and PNG MIME types
     * and sends everything else to UNKNOWN.
     */
    public enum InputImageFormat {

        YUV_NV21(1),
        RGBA8888(2),
        BGRA8888(3),
        JPEG(4),
        PNG(5),
        PDF(6),
        TIFF(7),
        UNKNOWN(-1);

        private int value;

        InputImageFormat(int x) {
            this.value = x;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Always reports support; no processor property is checked.
     */
    static boolean processorSupported() {
        return true;
    }

    /**
     * Returns 0 when no engine is open. scanList compares this value against -1 and -2 before
     * scanning.
     */
    public long getHandle() {
        return handle;
    }

    public EngineScanOptions getScanOptions() { return engineScanOptions; }

    private CardScanner() {
    }

    /**
     * Stores the data path and result class and creates a result set to ERR_INIT_SCANNER, so a
     * scanner whose engine never opens still reports an init error. ocrConfig is not created here,
     * and scanResult is null if reflection fails in getNewScanResult.
     */
    protected CardScanner(ScannerWrapper.ScannerType scannerType, String tessDirPath, Class<? extends ScanResultWrapper> scanResultType) {
        this();
        this.tessDirPath = tessDirPath;
        this.scanResultType = scanResultType;
        this.scanResult = getNewScanResult(scanResultType, scannerType, ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
    }

    /**
     * Copies the scan options into a new OcrConfig field by field. Later changes to opts reach the
     * engine only where scanFrame passes them on, namely onlySsa and findFace.
     */
    protected CardScanner(ScannerWrapper.ScannerType scannerType, String tessDirPath, EngineScanOptions opts, Class<? extends ScanResultWrapper> scanResultType) {
        this(scannerType, tessDirPath, scanResultType);
        this.engineScanOptions = opts;
        this.ocrConfig = new OcrConfig();
        this.ocrConfig.scannerType = opts.scannerType.getValue();
        this.ocrConfig.scanLicenseNumber = opts.scanLicenseNumber;
        this.ocrConfig.scanLicenseType = opts.scanLicenseType;
        this.ocrConfig.scanIssueDate = opts.scanIssueDate;
        this.ocrConfig.scanRegion = opts.scanRegion;
        this.ocrConfig.scanLicenseSerial = opts.scanLicenseSerial;
        this.ocrConfig.tryColorTest = opts.tryColorTest;
        this.ocrConfig.detectFace = opts.findFace;
        // Eye detection has no option of its own and follows findFace.
        this.ocrConfig.detectEye = opts.findFace;
        this.ocrConfig.faceDetectionDataPath = opts.faceDataPath;
        this.ocrConfig.eyeDetectionDataPath = opts.eyeDataPath;
        this.ocrConfig.useGuideRect = opts.useGuideRect;
        this.ocrConfig.onlySsa = opts.onlySsa;

        // With OCR off, every field-reading and detection flag is cleared after being copied, so
        // doOCR overrides the individual options. onlySsa and useGuideRect keep their copied
        // values.
        if (opts.doOCR == false) {
            this.ocrConfig.scanLicenseNumber = false;
            this.ocrConfig.scanLicenseType = false;
            this.ocrConfig.scanIssueDate = false;
            this.ocrConfig.scanRegion = false;
            this.ocrConfig.scanLicenseSerial = false;
            this.ocrConfig.tryColorTest = false;
            this.ocrConfig.detectFace = false;
            this.ocrConfig.detectEye = false;
        }
        // scanTruth is set from doSSA after the doOCR block, so it stays on even when OCR is off.
        this.ocrConfig.scanTruth = opts.doSSA;
        // The model name is joined to tessDirPath by plain string concatenation; no separator is
        // inserted between them.
        this.ocrConfig.FDModelName = tessDirPath + ocrConfig.FDModelName;
        this.ocrConfig.fd_th = opts.threshFD;
    }

    /**
     * Writes straight to scanResult, so scanResult must be non-null here. setPreprocessedData
     * below checks for null instead.
     */
    public void setResultCode(ScannerWrapper.ScannerResultCode rc) {
        this.scanResult.setResultCode(rc);
    }

    /**
     * Attaches the frame's decoded buffers and corners to the result. scanList calls this for each
     * input before it checks whether preprocessing succeeded.
     */
    public void setPreprocessedData(PreprocessedData preprocessedData) {
        if (this.scanResult != null) {
            this.scanResult.setPreprocessedData(preprocessedData);
        }
    }

    public ScanResultWrapper getScanResult() {
        return this.scanResult;
    }

    /**
     * Destroy scanner
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    private void destroyScanner() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // A handle of 0 means nothing is open, so a second call skips the native destroy. The
        // placeholder frame buffer made by initEngine is dropped as well.
        if (this.handle != 0) {
            OcrEngine.destroy(this.handle, ocrConfig.scannerType);
            this.handle = 0;
        }
        if (ocrConfig.frameBuffer != null) {
            ocrConfig.frameBuffer = null;
        }
    }


    /**
     * Get new scanner
     * @param opts : scanner options
     * @param tessDirPath
     * @param initEngine : flag for initializing engine
     * @param isCropped : flag for cropped
     * @param scanResultType : object for scan result
     * @return scanner object
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static CardScanner getScanner(EngineScanOptions opts, String tessDirPath, boolean initEngine, boolean isCropped, Class<? extends ScanResultWrapper> scanResultType) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // A null or empty path is rejected before anything is built, so no engine is created and
        // no handler is registered.
        if (tessDirPath == null || "".equals(tessDirPath)) {
            throw new ScannerInitExceptionWrapper("empty tesseract data path");
        }
        // A leading "~" is expanded as checkParams does, so the engine opens the directory that
        // was checked.
        tessDirPath = tessDirPath.replaceFirst("^~", System.getProperty("user.home"));
        // Example: "~/data" becomes the user.home value followed by "/data".
        CardScanner scanner = new CardScanner(opts.scannerType, tessDirPath, opts, scanResultType);

        if (initEngine) {
            long initRet = scanner.initEngine(isCropped);
            // Codes 0, -1 and -2 mean there is no usable handle: -1 and -2 are initEngine's
            // directory and file check failures, and 0 is the no-handle value. Any other value is
            // kept as the handle.
            if (initRet == 0 || initRet == -1 || initRet == -2) {
                throw new ScannerInitExceptionWrapper("a problem with tesseract data. init result: " + initRet);
            }
        }

        // face detection requires its data file
        if (opts.findFace && LIB_FACE_DETECTION_OPENCV.equalsIgnoreCase("opencv") && (opts.faceDataPath == null || !new File(opts.faceDataPath).exists())) {
            throw new ScannerInitExceptionWrapper("Face detection file does not exists.");
        }

        // Reached only after every check passes, so a failed getScanner leaves the JVM default
        // handler unchanged.
        registerGlobalExceptionHandler();
        return scanner;
    }

    public ScannerWrapper.ScannerType getScannerType() {
        // Maps the integer type stored in OcrConfig back to the enum; the constructor stored
        // opts.scannerType.getValue() there.
        return ScannerWrapper.ScannerType.valueOf(this.ocrConfig.scannerType);
    }

    private static void registerGlobalExceptionHandler() {
        // Installing the handler replaces the JVM-wide default uncaught exception handler, which
        // affects every thread, not only scanner threads.
        if (!isRegisteredExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(new ScannerExceptionHandler());
            isRegisteredExceptionHandler = true;
        }
    }

    /**
     * Destroy scanner
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public void clearScanner() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        destroyScanner();
    }

    /**
     * Get new scan result
     *
     * @param scanResultClass : type of ScanResultWrapper
     * @param scannerType : type of scanner
     * @param resultCode : result code of scan result
     * @return scan result object
     */
    public static ScanResultWrapper getNewScanResult(Class<? extends ScanResultWrapper> scanResultClass, ScannerWrapper.ScannerType scannerType, ScannerWrapper.ScannerResultCode resultCode) {
        // Looks up a public constructor that takes exactly the runtime classes of the two
        // arguments, so both arguments must be non-null because their classes are read. Any
        // reflection failure is logged and the method returns null.
        ScanResultWrapper ret = null;
        try {
            ret = scanResultClass.getConstructor(scannerType.getClass(), resultCode.getClass()).newInstance(scannerType, resultCode);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error("failed to create scan result", e);
        }
        return ret;
    }

    /**
     * Check native libraries and tesseract directory
     * @param key : key of scan request
     * @param tesseractDir : directory of tesseract
     * @return scanner initialization result code
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static ScannerWrapper.ScannerResultCode checkLib(String key, String tesseractDir) throws ScannerRuntimeExceptionWrapper, ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Runs the same library and directory checks as checkParams, without the option and input
        // checks; docOcr uses it. Engine availability errors become result codes: an init failure
        // gives ERR_INIT_SCANNER and a version failure gives ERR_MINIMUM_ENGINE_VERSION. An
        // exception thrown by loadLibraries itself propagates.
        long st = 0;
        long t = 0;

        st = System.currentTimeMillis();
        loadLibraries();
        t = System.currentTimeMillis() - st;
        logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "load native libraries time: {}", t);

        st = System.currentTimeMillis();
        try {
            OcrEngine.checkLibraryAvailability();
        } catch (ScannerInitExceptionWrapper e) {
            logger.error(e.getMessage());
            return ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER;
        } catch (ScannerEngineVersionExceptionWrapper e) {
            logger.error(e.getMessage());
            return ScannerWrapper.ScannerResultCode.ERR_MINIMUM_ENGINE_VERSION;
        }

        try{
            // A null tesseractDir throws inside this try. Like a path that is not a directory, it
            // then yields ERR_INIT_FAIL_TESSDATA.
            tesseractDir = tesseractDir.replaceFirst("^~", System.getProperty("user.home"));
            File tessDir = new File(tesseractDir);

            if (!tessDir.isDirectory()) {
                System.out.println("tesseractDir:" + tesseractDir + " isDirectory false");
                return ScannerWrapper.ScannerResultCode.ERR_INIT_FAIL_TESSDATA;
            }
        } catch(Exception e){
            System.out.println("tesseractDir:" + tesseractDir + " " + e.toString());
            return ScannerWrapper.ScannerResultCode.ERR_INIT_FAIL_TESSDATA;
        }

        return ScannerWrapper.ScannerResultCode.SUCCESS;
    }

    /**
     * Preprocess step of scanner,
     * This method will be called once before scan loop
     * @param key : key of scan request
     * @param scanOpts : scan option object
     * @param inputList : list of input frame
     * @param tesseractDir : directory of tesseract
     * @return scanner initialization result code
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static ScannerWrapper.ScannerResultCode checkParams(String key, EngineScanOptions scanOpts, ArrayList<? extends InputDataWrapper> inputList, String tesseractDir) throws ScannerRuntimeExceptionWrapper, ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        long st = 0;
        long t = 0;

        // Null options are a caller error and throw, while an empty input list is reported as a
        // code. Both checks run before any native library is loaded.
        if (scanOpts == null) {
            logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "load native libraries time: {}", t);
            throw new ScannerRuntimeExceptionWrapper("ScanOptions has null value.");
        }

        if (inputList == null || inputList.size() == 0) {
            return ScannerWrapper.ScannerResultCode.ERR_EMPTY_IMAGE_LIST;
        }

        st = System.currentTimeMillis();
        loadLibraries();
        t = System.currentTimeMillis() - st;
        logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "load native libraries time: {}", t);

        st = System.currentTimeMillis();
        try {
            // Mapped the same way as in checkLib. Only SUCCESS lets scanList go on to getScanner.
            OcrEngine.checkLibraryAvailability();
        } catch (ScannerInitExceptionWrapper e) {
            logger.error(e.getMessage());
            return ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER;
        } catch (ScannerEngineVersionExceptionWrapper e) {
            logger.error(e.getMessage());
            return ScannerWrapper.ScannerResultCode.ERR_MINIMUM_ENGINE_VERSION;
        }
        logger.info("NativeLibraries are loaded properly.");

        logger.debug(String.format("%s init - request key: %s, frame type: %d, number of images: %d, tesseract path: %s",
                logHeader,
                key,
                scanOpts.frameType.getValue(),
                (inputList == null) ? 0 : inputList.size(),
                tesseractDir
        ));

        try{
            // The ~ expansion matches getScanner's, so this check and the later engine init look
            // at the same directory. The expanded path stays local, and the caller's string is
            // unchanged.
            tesseractDir = tesseractDir.replaceFirst("^~", System.getProperty("user.home"));
            File tessDir = new File(tesseractDir);

            if (!tessDir.isDirectory()) {
                System.out.println("tesseractDir:" + tesseractDir + " isDirectory false");
                return ScannerWrapper.ScannerResultCode.ERR_INIT_FAIL_TESSDATA;
            }
        } catch(Exception e){
            System.out.println("tesseractDir:" + tesseractDir + " " + e.toString());
            return ScannerWrapper.ScannerResultCode.ERR_INIT_FAIL_TESSDATA;
        }
        return ScannerWrapper.ScannerResultCode.SUCCESS;
    }

    /**
     * Stop scanning process
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public void stopScanTask() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // The native stop is requested before the flag is set. scanFrame and scanList poll the
        // flag, so a scan in progress notices it at its next check.
        logger.debug("stopScanTask");
        OcrEngine.stopTask(this.handle);
        isAborted.set(true);
    }

    /**
     * Check if this scan task is aborted.
     * @return true if this task is aborted
     */
    public boolean isTaskAborted() {
        logger.debug("isTaskAborted");
        return isAborted.get();
    }

    /**
     * preprocessing scan input data
     * This step includes NV21 conversion and card box detection
     * @param key : scan request key
     * @param scanOpts : scan options
     * @param id : InputData object
     * @param resize : flag of resizing input image
     * @return preprocessed data object
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static PreprocessedData preprocess(String key, EngineScanOptions scanOpts,
                                              InputDataWrapper id,
                                              boolean resize) throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Each failure returns early with only a result code set and no buffers. Callers must
        // check getResultCode before reading the size, buffers or corners.
        PreprocessedData ret = new PreprocessedData();
        logger.debug("preprocess");
        ScannerWrapper.ScannerType scannerType = scanOpts.scannerType;

        long st = 0;
        long t = 0;

        String mimeType = id.mimeType;
        InputImageFormat iif;
        // The format comes only from the declared MIME type, compared case-insensitively; the
        // bytes are not inspected. A PNG labelled image/jpeg is therefore read with the JPEG
        // reader.
        if (MIMETYPE_JPEG.equalsIgnoreCase(mimeType)) {
            iif = InputImageFormat.JPEG;
        } else if (MIMETYPE_PNG.equalsIgnoreCase(mimeType)) {
            iif = InputImageFormat.PNG;
        } else {
            iif = InputImageFormat.UNKNOWN;
        }

        if (iif == InputImageFormat.UNKNOWN) {
            ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_WRONG_INPUT_FORMAT);
            return ret;
        }

        // Every scanner type listed here accepts JPEG and PNG. A type not named in these branches
        // leaves isValidFormat false and gets ERR_WRONG_INPUT_FORMAT.
        boolean isValidFormat = false;
        if (scannerType == ScannerWrapper.ScannerType.CREDIT) {
            if (iif == InputImageFormat.JPEG || iif == InputImageFormat.PNG) isValidFormat = true;
        } else if(scannerType == ScannerWrapper.ScannerType.ID_AUTO
                || scannerType == ScannerWrapper.ScannerType.ID_ALIEN
                || scannerType == ScannerWrapper.ScannerType.PASSPORT
                || scannerType == ScannerWrapper.ScannerType.ID_ALIEN_BACK
                || scannerType == ScannerWrapper.ScannerType.BARCODE) {
            if (iif == InputImageFormat.JPEG || iif == InputImageFormat.PNG) isValidFormat = true;
        } else if (scannerType == ScannerWrapper.ScannerType.GIRO){
            if (iif == InputImageFormat.JPEG || iif == InputImageFormat.PNG) isValidFormat = true;
        } else if (scannerType == ScannerWrapper.ScannerType.HEALTH_INSURANCE || scannerType == ScannerWrapper.ScannerType.CERTIFICATE_OF_INCOME){
            if (iif == InputImageFormat.JPEG || iif == InputImageFormat.PNG) isValidFormat = true;
        }

        if (isValidFormat == false) {
            ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_WRONG_INPUT_FORMAT);
            return ret;
        }

        // Debug dumps go to extractDirName. If the folder is missing and mkdirs fails, extraction
        // is turned off for this call rather than failing the scan.
        boolean extractFrame = ScannerWrapper.debugMode;

        if (extractFrame) {
            File extFolder = new File(extractDirName);
            if (!extFolder.exists()) {
                extractFrame = extFolder.mkdirs();
            }
        }

        if (extractFrame) {
            // The raw input is saved with a .jpg name whatever its format. A null buffer makes
            // write throw, which is logged, and the empty-buffer check below then returns.
            String rawFilename = String.format("%s/input_%s.jpg", extractDirName, key);
            try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                fos.write(id.buffer);
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }

        int width = 0;
        int height = 0;
        byte[] frame = id.buffer;
        // This check runs after the debug dump but before any decoding. An empty or null input
        // yields ERR_EMPTY_BUFFER.
        if (frame == null || frame.length == 0) {
            ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_EMPTY_BUFFER);
            return ret;
        }

        { // get image meta information
            st = System.currentTimeMillis();

            // Only the image header is read here to learn the size, using the first ImageIO reader
            // for the suffix. The native converter decodes the pixels later.
            try (InputStream is = new ByteArrayInputStream(frame);
                 ImageInputStream iis = ImageIO.createImageInputStream(is)) {
                if (iif == InputImageFormat.JPEG) {
                    Iterator<ImageReader> imageReaders = ImageIO.getImageReadersBySuffix("jpg");

                    ImageReader imageReader = imageReaders.next();
                    // seekForwardOnly and ignoreMetadata are both true because only image 0's
                    // dimensions are needed.
                    imageReader.setInput(iis, true, true);

                    width = imageReader.getWidth(0);
                    height = imageReader.getHeight(0);
                    imageReader.dispose();
                } else if (iif == InputImageFormat.PNG){
                    Iterator<ImageReader> imageReaders = ImageIO.getImageReadersBySuffix("png");

                    ImageReader imageReader = imageReaders.next();
                    imageReader.setInput(iis, true, true);

                    width = imageReader.getWidth(0);
                    height = imageReader.getHeight(0);
                    imageReader.dispose();
                }
                else {
                    System.out.println("is X");
                    BufferedImage bi = ImageIO.read(is);
                    width = bi.getWidth();
                    height = bi.getHeight();
                }
                logger.debug(String.format("%s meta width: %d, height: %d", iif.name(), width, height));
            } catch (IOException e) {
                // Any I/O error while reading the header, such as truncated bytes, gives
                // ERR_CANNOT_READ_IMAGE.
                ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_READ_IMAGE);
                return ret;
            }

            t = System.currentTimeMillis() - st;
            logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "get image meta info time: {}", t);

            // A zero dimension from the header is treated as unreadable too.
            if (width == 0 || height == 0) {
                ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_READ_IMAGE);
                return ret;
            }
        }

        { // resize , nv21 conversion
            st = System.currentTimeMillis();

            // Targets start at the decoded size. Only the four camera card types in the switch are
            // scaled, and only downward, keeping the aspect ratio with the longer side capped at
            // 1920.
            int resizeWidth = width;
            int resizeHeight = height;

            if (resize) {
                switch (scannerType) {
                    case CREDIT:
                    case ID_AUTO:
                    case ID_ALIEN:
                    case PASSPORT:
                        if (width >= height) {
                            if (width > RES_FHD_WIDTH) {
                                resizeWidth = RES_FHD_WIDTH;
                                // The float math runs before the int cast, which truncates:
                                // 4000x3000 gives a height of (int)(1920f*3000/4000) = 1440.
                                resizeHeight = (int) ((float) resizeWidth * height / width);
                            }
                        } else {
                            if (height > RES_FHD_WIDTH) {
                                resizeHeight = RES_FHD_WIDTH;
                                resizeWidth = (int) ((float) resizeHeight * width / height);
                            }
                        }
                        break;
                    default:
                        resizeWidth = width;
                        resizeHeight = height;
                        break;
                }
            }

            // Multi-frame ID scanning expects 960x604 input
            if ((scanOpts.scannerType == ScannerWrapper.ScannerType.ID_AUTO
                    || scanOpts.scannerType == ScannerWrapper.ScannerType.ID_ALIEN
                    || scanOpts.scannerType == ScannerWrapper.ScannerType.ID_ALIEN_BACK)
                    && scanOpts.frameType == ScannerWrapper.ScannerFrameType.MULTIPLE) {
                // This applies whether or not resize is set and overrides any scaling above. The
                // aspect ratio is not kept, so a 1920x1080 frame is squeezed to 960x604.
                if (width != GUIDE_FHD_WIDTH || height != GUIDE_FHD_HEIGHT) {
                    resizeWidth = GUIDE_FHD_WIDTH;
                    resizeHeight= GUIDE_FHD_HEIGHT;

                    logger.info(String.format("%s. In multi-frame recognition mode, the size of the image entered as input is not %dx%d. The image will be resized to a size of %dx%d. key: %s, original width: %d, original height: %d",
                            "WARNING", GUIDE_FHD_WIDTH, GUIDE_FHD_HEIGHT,
                            GUIDE_FHD_WIDTH, GUIDE_FHD_HEIGHT,
                            key,
                            width,
                            height));

                    // If the resize throws, the original bytes are kept and only the log records
                    // it, while the target size stays 960x604.
                    try {
                        frame = Util.resizeJpegBuffer(frame, width, height, resizeWidth, resizeHeight);
                    } catch (Exception e) {
                        logger.error(String.format("%s. failed to resize frame in multi-frame recognition mode. the recognition rate of this frame will be not good. key: %s, width: %d, height: %d, resize width: %d, resize height: %d reason: ",
                                "WARNING",
                                key,
                                width,
                                height,
                                resizeWidth,
                                resizeHeight),
                                e);
                    }
                }
            }

            // Both sides are rounded up to even when either is odd, because NV21 chroma covers 2x2
            // pixel blocks. The formula leaves an even side unchanged, so 1920x1081 becomes
            // 1920x1082.
            if (resizeWidth % 2 == 1 || resizeHeight % 2 == 1) {
                resizeWidth = ((resizeWidth + 1) >> 1) << 1;
                resizeHeight = ((resizeHeight + 1) >> 1) << 1;
            }

            // The result keeps the pre-resize size; scanList builds its whole-frame fallback
            // corners from these values.
            ret.setOriginalInputWidth(width);
            ret.setOriginalInputHeight(height);
            ret.setInputMimeType(mimeType);
            ret.setScanSingleFrame((scanOpts.frameType == ScannerWrapper.ScannerFrameType.SINGLE));

            // Checked before allocating, so an oversized image gives ERR_CANNOT_READ_IMAGE instead
            // of an int overflow in the RGBA size below.
            if (!fitsFrameBuffer(resizeWidth, resizeHeight)) {
                ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_READ_IMAGE);
                return ret;
            }

            int nv21BufLength = EngineUtil.getNV21BufferSize(resizeWidth, resizeHeight);
            // The native decoder fills both buffers at the target size, so any scaling happens
            // there. The RGBA buffer is width*height*4 bytes.
            byte[] nv21Bytes = new byte[nv21BufLength];
            byte[] rgbBytes = new byte[resizeWidth * resizeHeight * RESULT_IMG_CHANNEL];

            long nv21ST = System.currentTimeMillis();
            int nv21ret = OcrEngine.getNV21BufferFromJPEG(frame, nv21Bytes, rgbBytes, resizeWidth, resizeHeight);
            long nv21Time = System.currentTimeMillis() - nv21ST;

            // swap if EXIF_ORIENTATION_ROTATION_90
            if (nv21ret == 1001) {
                // Both the original and target sizes are swapped, and the 1001 code is treated as
                // success. The buffer lengths do not change with the swap because the products
                // stay the same.
                int tmp = width;
                width = height;
                height = tmp;

                tmp = resizeWidth;
                resizeWidth = resizeHeight;
                resizeHeight = tmp;

                ret.setOriginalInputWidth(width);
                ret.setOriginalInputHeight(height);

                nv21ret = 1;
            }
            logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "preprocessing on full frame, nv21 format converting time: {}", nv21Time);

            // Any code other than 1, after the 1001 case has been folded in, is a conversion
            // failure.
            if (nv21ret != 1) {
                ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CONV_NV21);
                return ret;
            }

            t = System.currentTimeMillis() - st;

            // These sizes describe the NV21 and RGBA buffers and can differ from the original size
            // after resizing or rotation.
            ret.setWidth(resizeWidth);
            ret.setHeight(resizeHeight);
            ret.setNv21Buffer(nv21Bytes);
            ret.setRgbBuffer(rgbBytes);

            if (extractFrame) {
                String rawFilename = String.format("%s/%s_%d_%d_nv21.raw", extractDirName, key, resizeWidth, resizeHeight);
                try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                    fos.write(nv21Bytes);
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }

            // With onlySsa there is no card search. One candidate covering the whole original
            // frame is added.
            if (scanOpts.onlySsa) {
                EdgeCorners corners = new EdgeCorners(
                        new EdgeCorners.Point(0, 0),
                        new EdgeCorners.Point(width - 1, 0),
                        new EdgeCorners.Point(width - 1, height - 1),
                        new EdgeCorners.Point(0, height - 1)
                );

                ret.addCorners(corners);
            } else if (scanOpts.findEdge) { // find card box
                // The card search runs on the NV21 buffer at its target size. The engine fills
                // border with numOfCardbox bundles of eight floats, each bundle being four x,y
                // corner points.
                int pixelFormat = InputImageFormat.YUV_NV21.getValue();

                int borderLen = 8;
                int borderBundleCnt = scanOpts.numOfCardbox;
                float[] border = new float[borderLen * borderBundleCnt];
                // detect type: 1 for ID card, 3 for passport, +1000 for auto mode
                int detectType = 1;
                if (scannerType == ScannerWrapper.ScannerType.PASSPORT) {
                    detectType = 3;
                }

                long detectCardST = System.currentTimeMillis();
                // autoMode adds 1000 to the detect type, so a passport in auto mode sends 1003.
                if (scanOpts.autoMode) detectType += 1000;
                int detectRes = OcrEngine.detectCard(nv21Bytes, resizeWidth, resizeHeight, pixelFormat, border, borderBundleCnt, detectType, scanOpts.limitAngle);
                long detectCardTime = System.currentTimeMillis() - detectCardST;
                logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "preprocessing on full frame, time check - detect card box: " + detectCardTime);

                // Any value other than 1 means no card was found, and no corners are kept.
                if (detectRes != 1) {
                    ret.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_FIND_CARD);
                    return ret;
                }

                // Besides the engine's bundles, one whole-frame candidate is inserted. It goes
                // before bundle 3 when there are more than three bundles, before the last bundle
                // when there are fewer than three, and nowhere with exactly three. With 5 bundles
                // the order is b0, b1, b2, whole, b3, b4; with 1 bundle it is whole, b0.
                for (int i = 0; i < borderBundleCnt; ++i) {
                    // the whole frame is added as an extra candidate
                    int j = i * borderLen;
                    if ((i == 3 && borderBundleCnt > 3) || (i == (borderBundleCnt - 1) && borderBundleCnt < 3)) {
                        // Whole frame
                        EdgeCorners corners = new EdgeCorners(
                                new EdgeCorners.Point(0, 0),
                                new EdgeCorners.Point(width - 1, 0),
                                new EdgeCorners.Point(width - 1, height - 1),
                                new EdgeCorners.Point(0, height - 1)
                        );

                        ret.addCorners(corners);
                    }

                    // Points are taken in the engine's order, x0,y0 through x3,y3, from the eight
                    // floats of bundle i.
                    EdgeCorners corners = new EdgeCorners(
                            new EdgeCorners.Point(border[j + 0], border[j + 1]),
                            new EdgeCorners.Point(border[j + 2], border[j + 3]),
                            new EdgeCorners.Point(border[j + 4], border[j + 5]),
                            new EdgeCorners.Point(border[j + 6], border[j + 7])
                    );

                    ret.addCorners(corners);
                }
            }
        }

        // Success is set only here, after decoding and any card search.
        ret.setResultCode(ScannerWrapper.ScannerResultCode.SUCCESS);
        return ret;
    }

    public static String[] docOcr(String key, String tessPath, byte[] frame, InputImageFormat iif, String lang, int[] rois) throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Returns null on every failure, so callers must treat null as no text. The image is
        // passed at its decoded size with no resizing and no card search.
        String[] ret = null;
        logger.debug("preprocess");

        long st = 0;
        long t = 0;

        boolean extractFrame = ScannerWrapper.debugMode;
        // Native libraries and the data path are checked first. Any code other than SUCCESS
        // returns null without saying which check failed.
        ScannerWrapper.ScannerResultCode resultCode = checkLib(key, tessPath);
        if( resultCode != ScannerWrapper.ScannerResultCode.SUCCESS){
            return ret;
        }

        if (extractFrame) {
            File extFolder = new File(extractDirName);
            if (!extFolder.exists()) {
                extractFrame = extFolder.mkdirs();
            }
        }

        if (extractFrame) {
            String rawFilename = String.format("%s/input_%s.jpg", extractDirName, key);
            try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                fos.write(frame);
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }

        int width = 0;
        int height = 0;

        // A null or empty frame returns null; the debug dump above is attempted first.
        if (frame == null || frame.length == 0) {
            return ret;
        }

        { // get image meta information
            st = System.currentTimeMillis();

            try (InputStream is = new ByteArrayInputStream(frame);
                 ImageInputStream iis = ImageIO.createImageInputStream(is)) {
                if (iif == InputImageFormat.JPEG) {
                    Iterator<ImageReader> imageReaders = ImageIO.getImageReadersBySuffix("jpg");

                    ImageReader imageReader = imageReaders.next();
                    imageReader.setInput(iis, true, true);

                    width = imageReader.getWidth(0);
                    height = imageReader.getHeight(0);
                    imageReader.dispose();
                } else if (iif == InputImageFormat.PNG){
                    Iterator<ImageReader> imageReaders = ImageIO.getImageReadersBySuffix("png");

                    ImageReader imageReader = imageReaders.next();
                    imageReader.setInput(iis, true, true);

                    width = imageReader.getWidth(0);
                    height = imageReader.getHeight(0);
                    imageReader.dispose();
                }
                else {
                    System.out.println("is X");
                    BufferedImage bi = ImageIO.read(is);
                    // Bytes that no image reader knows, such as a PDF, give no image.
                    if (bi == null) {
                        return ret;
                    }
                    width = bi.getWidth();
                    height = bi.getHeight();
                }
            } catch (IOException e) {
                return ret;
            }

            t = System.currentTimeMillis() - st;
            logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "get image meta info time: {}", t);

            // Unlike preprocess, the size limit is checked together with the zero check, before
            // any buffer is made.
            if (width == 0 || height == 0 || !fitsFrameBuffer(width, height)) {
                return ret;
            }
        }

        { // resize , nv21 conversion
            st = System.currentTimeMillis();

            // The target equals the decoded size, so the native converter only decodes and does
            // not scale.
            int resizeWidth = width;
            int resizeHeight = height;


            int nv21BufLength = EngineUtil.getNV21BufferSize(resizeWidth, resizeHeight);
            byte[] nv21Bytes = new byte[nv21BufLength];
            byte[] rgbBytes = new byte[resizeWidth * resizeHeight * RESULT_IMG_CHANNEL];

            long nv21ST = System.currentTimeMillis();
            // PNG input goes through the same converter as JPEG, as it does in preprocess.
            int nv21ret = OcrEngine.getNV21BufferFromJPEG(frame, nv21Bytes, rgbBytes, resizeWidth, resizeHeight);
            long nv21Time = System.currentTimeMillis() - nv21ST;

            // swap if EXIF_ORIENTATION_ROTATION_90
            if (nv21ret == 1001) {
                int tmp = width;
                width = height;
                height = tmp;

                tmp = resizeWidth;
                resizeWidth = resizeHeight;
                resizeHeight = tmp;

                nv21ret = 1;
            }
            logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "preprocessing on full frame, nv21 format converting time: {}", nv21Time);

            if (nv21ret != 1) {
                return ret;
            }

            t = System.currentTimeMillis() - st;

            if (extractFrame) {
                // The dump name uses the size after any swap, matching the buffer layout.
                String rawFilename = String.format("%s/%s_%d_%d_nv21.raw", extractDirName, key, width, height);
                try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                    fos.write(nv21Bytes);
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }

            // OCR runs on the RGBA buffer at the possibly swapped size. The data path is expanded
            // for ~ here, and lang and rois are passed through unchanged.
            ret = OcrEngine.docOcr(rgbBytes, width, height, tessPath.replaceFirst("^~", System.getProperty("user.home")), lang, rois);
        }

        return ret;
    }


    /**
     * Processing scan in threads
     *
     * @param key : scan request key
     * @param inputList : input data list
     * @param scanOpts : scan options object
     * @param tesseractDir : directory of tesseract
     * @param scanResultType : type of ScanResultWrapper object
     * @return scan result object
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static ScanResultWrapper scanThread(String key, ArrayList<? extends InputDataWrapper> inputList, EngineScanOptions scanOpts, String tesseractDir, Class<? extends ScanResultWrapper> scanResultType) throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // getScanResult is read after startScan returns. Everything else, including scanner
        // creation, is left to CardScanTaskManager.
        CardScanTaskManager taskManager = new CardScanTaskManager(key, inputList, scanOpts, tesseractDir, scanResultType);
        taskManager.startScan();

        return taskManager.getScanResult();
    }

    /**
     * Advances the counter for a skipped candidate the same way a scanned frame does.
     */
    private void incIndexOfFrame() {
        this.indexOfFrame++;
    }

    /**
     * Scan input data sequentially
     *
     * @param key : scan request key
     * @param inputList : input data list
     * @param scanOpts : scan options object
     * @param tesseractDir : directory of tesseract
     * @param scanResultType : type of ScanResultWrapper object
     * @return scan result object
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static ScanResultWrapper scanList(String key, ArrayList<? extends InputDataWrapper> inputList, EngineScanOptions scanOpts, String tesseractDir, Class<? extends ScanResultWrapper> scanResultType) throws ScannerRuntimeExceptionWrapper, ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Runs the whole pipeline on the calling thread: check the parameters, create the scanner,
        // then for each input preprocess it, scan its candidates and stop at the first complete
        // result. Once the scan loop starts, the finally block below always marks the result
        // complete and releases the scanner.
        long st = 0;
        long t = 0;

        // Cropping and resizing are on by default. Health insurance, income certificate and
        // barcode scans use the full frame unresized. Multi-frame ID, alien card and passport
        // input is cropped but not resized.
        boolean isCropped = true;
        boolean doResize = true;
        boolean scanSingleFrame = (scanOpts.frameType == ScannerWrapper.ScannerFrameType.SINGLE);

        if( scanOpts.scannerType == ScannerWrapper.ScannerType.HEALTH_INSURANCE ||
            scanOpts.scannerType == ScannerWrapper.ScannerType.CERTIFICATE_OF_INCOME ){
            isCropped = false;
            doResize = false;
        }
        else if( scanOpts.scannerType == ScannerWrapper.ScannerType.BARCODE ){
            isCropped = false;
            doResize = false;
        }
        else if( (scanOpts.scannerType == ScannerWrapper.ScannerType.ID_AUTO ||
                  scanOpts.scannerType == ScannerWrapper.ScannerType.PASSPORT ||
                  scanOpts.scannerType == ScannerWrapper.ScannerType.ID_ALIEN ||
                  scanOpts.scannerType == ScannerWrapper.ScannerType.ID_ALIEN_BACK ) && scanOpts.frameType == ScannerWrapper.ScannerFrameType.MULTIPLE){
            isCropped = true;
            doResize = false;
        }

        boolean extractFrame = ScannerWrapper.debugMode;

        if (extractFrame) {
            File extFolder = new File(extractDirName);
            if (!extFolder.exists()) {
                extractFrame = extFolder.mkdirs();
            }
        }

        logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "sequential scanning, check parameters, key: {}", key);
        // A failed check returns a fresh result holding that code, and no scanner is created.
        ScannerWrapper.ScannerResultCode resultCode = checkParams(key, scanOpts, inputList, tesseractDir);
        if (resultCode != ScannerWrapper.ScannerResultCode.SUCCESS) {
            return getNewScanResult(scanResultType, scanOpts.scannerType, resultCode);
        }

        ScannerWrapper.ScannerType scannerType = scanOpts.scannerType;
        // getScanner throws on a bad data path or a failed engine init, so those failures
        // propagate instead of becoming codes.
        CardScanner scanner = getScanner(scanOpts, tesseractDir, true, isCropped, scanResultType);
        DetectionInfo.ErrorCode errorCode = scanner.getEngineErrorCode();
        // Engine errors recorded during init are mapped to result codes; an error not listed keeps
        // the ERR_INIT_SCANNER the result started with. The result is marked complete and the
        // handle released before returning.
        if (errorCode != DetectionInfo.ErrorCode.NO_ERROR) {
            if (errorCode == DetectionInfo.ErrorCode.LICENSE_EXPIRED) {
                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_EXPIRED_LICENSE);
            } else if (errorCode == DetectionInfo.ErrorCode.LICENSE_INVALID_PACKAGE) {
                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNAUTHORIZED_APPLICATION);
            } else if (errorCode == DetectionInfo.ErrorCode.FAILED_TO_LOAD_DATA) {
                System.out.println("tesseractDir:" + tesseractDir + " 5");
                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_FAIL_TESSDATA);
            } else if (errorCode == DetectionInfo.ErrorCode.FAILED_TO_CREATE_SCANNER) {
                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_SCANNER);
            } else if (errorCode == DetectionInfo.ErrorCode.ENGINE_OUT_OF_MEMORY) {
                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_OUT_OF_MEMORY);
            }

            ScanResultWrapper scanResult = scanner.getScanResult();
            scanResult.setComplete(true);
            scanner.clearScanner();
            return scanResult;
        }

        ScanResultWrapper scanResult = scanner.getScanResult();
        // Handles -1 and -2 are the data-check failures; any other handle goes on to scanning.
        if (scanner.getHandle() != -1 && scanner.getHandle() != -2) {
            t = System.currentTimeMillis() - st;
            logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "sequential scanning, scanner initializing, time: {}, key: {}, number of input frame: {}", t, key, inputList.size());
            st = System.currentTimeMillis();

            try {
                for (int i = 0; i < inputList.size(); ++i) {
                    // Abort is checked before every input. On abort the result is marked ABORTED
                    // and the scanner is released.
                    if (scanner.isTaskAborted()) {
                        logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "aborted sequential scanning 1, key: {}", key);
                        scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
                        scanner.clearScanner();
                        return scanner.getScanResult();
                    }

                    InputDataWrapper id = inputList.get(i);
                    // Null entries are skipped without touching the result code.
                    if (id == null) {
                        logger.info(String.format("there is an empty element in input list (request key: %s, index: %d)", key, i));
                        continue;
                    }

                    // Each input gets key_index as its key, so debug dumps of different inputs do
                    // not overwrite each other.
                    PreprocessedData preprocessedData = preprocess(key + "_" + i, scanOpts, id, doResize);
                    scanner.setPreprocessedData(preprocessedData);

                    // The first preprocessing failure stops the loop, and its code becomes the
                    // final result code.
                    if (preprocessedData.getResultCode() != ScannerWrapper.ScannerResultCode.SUCCESS) {
                        logger.error("failed to preprocessing on frame list scan. preprocessing result: " + preprocessedData.getResultCode());
                        scanner.setResultCode(preprocessedData.getResultCode());
                        scanResult = scanner.getScanResult();
                        break;
                    }

                    // The scan size defaults to the decoded frame's size; cropped candidates
                    // replace it below.
                    int outWidth = preprocessedData.getWidth();
                    int outHeight = preprocessedData.getHeight();

                    List<EdgeCorners> cornerList = preprocessedData.getCornerList();
                    // Cropped candidates are always scanned at a fixed size: 960x604, or 858x604
                    // for passports. With no candidate the frame is scanned at its own size.
                    if (isCropped && cornerList != null && cornerList.size() > 0) {
                        outWidth = (scannerType == ScannerWrapper.ScannerType.PASSPORT) ? GUIDE_FHD_PASSPORT_WIDTH : GUIDE_FHD_WIDTH;
                        outHeight = GUIDE_FHD_HEIGHT;
                    }

                    // Direct buffers, which JNI code can address without copying, are sized once
                    // per input. They are refilled for each candidate and each rotation.
                    int frameNv21BufSize = EngineUtil.getNV21BufferSize(outWidth, outHeight);
                    ByteBuffer frameBuffer = ByteBuffer.allocateDirect(frameNv21BufSize);
                    ByteBuffer frameBufferRgb = ByteBuffer.allocateDirect(outWidth * outHeight * RESULT_IMG_CHANNEL);

                    logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "sequential scanning, key: {}, number of candidate: {}, cropped: {}", key, cornerList.size(), isCropped);
                    // In the candidate path, each corner set is tried upright and then rotated 180
                    // degrees. The first complete result ends this loop and then the input loop.
                    if (cornerList != null && cornerList.size() > 0 && isCropped) {
                        int cornerIdx = 0;
                        for (EdgeCorners corners : cornerList) {
                            if (scanner.isTaskAborted()) {
                                logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "aborted sequential scanning 2, key: {}", key);
                                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
                                scanner.clearScanner();
                                return scanner.getScanResult();
                            }

                            // 1. Crop Frame (type 1: RGBA, type 0: NV21)
                            byte[] croppedFrameRgb = cropFrame(preprocessedData.getRgbBuffer(), preprocessedData.getWidth(), preprocessedData.getHeight(), corners, outWidth, outHeight, 1);
                            byte[] croppedFrame = cropFrame(preprocessedData.getNv21Buffer(), preprocessedData.getWidth(), preprocessedData.getHeight(), corners, outWidth, outHeight, 0);

                            // A failed NV21 crop marks ERR_CANNOT_CROP_CARD and moves on to the
                            // next candidate.
                            if (croppedFrame == null || croppedFrame.length == 0) {
                                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_CROP_CARD);
                                scanner.incIndexOfFrame();
                                continue;
                            }

                            if (extractFrame) {
                                String rawFilename = String.format("%s/%s_%d_%d_%d_cropped.raw", extractDirName, key, outWidth, outHeight, cornerIdx);
                                try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                                    fos.write(croppedFrame);
                                } catch (Exception ex) {
                                    logger.error("", ex);
                                }
                            }

                            // Scan cropped candidate frame
                            ScanResultWrapper.FrameProcessingResult fpr = new ScanResultWrapper.FrameProcessingResult(corners, outWidth, outHeight, false, "sequantial_crop_up", Thread.currentThread().getName(), null, 0);
                            // clear resets the position to 0 before put. put writes at the current
                            // position, so without the reset the buffer would overflow on the next
                            // candidate.
                            frameBuffer.clear();
                            frameBuffer.put(croppedFrame);
                            frameBufferRgb.clear();
                            frameBufferRgb.put(croppedFrameRgb);
                            scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, outWidth, outHeight, isCropped, scanSingleFrame, scanOpts, fpr);
                            scanResult.addFrameProcessingResult(fpr);
                            // A complete result ends the candidate loop here, and the outer loop
                            // then breaks on the same flag.
                            if (scanResult.isComplete()) break;

                            if (scanner.isTaskAborted()) {
                                logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "aborted sequential scanning 3, key: {}", key);
                                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
                                scanner.clearScanner();
                                return scanner.getScanResult();
                            }
                            // The engine is reset between attempts, so state from the upright scan
                            // does not carry into the rotated one.
                            scanner.reset();

                            // Rotate cropped frame
                            byte[] rotatedFrame = rotateFrame(croppedFrame, outWidth, outHeight, false);
                            byte[] rotatedFrameRgb = rotateFrameRgb(croppedFrameRgb, outWidth, outHeight, false);
                            // A failed rotation skips the candidate with ERR_EMPTY_BUFFER; NV21 is
                            // checked before RGBA.
                            if (rotatedFrame == null || rotatedFrame.length == 0) {
                                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_EMPTY_BUFFER);
                                scanner.incIndexOfFrame();
                                continue;
                            }

                            if (rotatedFrameRgb == null || rotatedFrameRgb.length == 0) {
                                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_EMPTY_BUFFER);
                                scanner.incIndexOfFrame();
                                continue;
                            }

                            if (extractFrame) {
                                String rawFilename = String.format("%s/%s_%d_%d_%d_rotated.raw", extractDirName, key, outWidth, outHeight, cornerIdx);
                                try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                                    fos.write(rotatedFrame);
                                } catch (Exception ex) {
                                    logger.error("", ex);
                                }
                            }

                            // Scan rotated candidate frame
                            fpr = new ScanResultWrapper.FrameProcessingResult(corners, outWidth, outHeight, true, "sequential_crop_down", Thread.currentThread().getName(), null, 0);
                            frameBuffer.clear();
                            frameBuffer.put(rotatedFrame);
                            frameBufferRgb.clear();
                            frameBufferRgb.put(rotatedFrameRgb);
                            scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, outWidth, outHeight, isCropped, scanSingleFrame, scanOpts, fpr);
                            scanResult.addFrameProcessingResult(fpr);
                            if (scanResult.isComplete()) break;
                            scanner.reset();
                            // cornerIdx only numbers the debug dump files, and a skipped candidate
                            // does not advance it.
                            ++cornerIdx;
                        }
                    } else {
                        // This full-frame path runs when cropping is off or there is no candidate.
                        // The whole decoded frame is scanned, and it is rotated only for
                        // single-frame requests.
                        ScanResultWrapper.FrameProcessingResult fpr = new ScanResultWrapper.FrameProcessingResult(null, outWidth, outHeight, false, "sequential_up", Thread.currentThread().getName(), null, 0);
                        frameBuffer.clear();
                        frameBuffer.put(preprocessedData.getNv21Buffer());
                        frameBufferRgb.put(preprocessedData.getRgbBuffer());

                        // just scan
                        scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, outWidth, outHeight, isCropped, scanSingleFrame, scanOpts, fpr);
                        scanResult.addFrameProcessingResult(fpr);
                        // On failure, multi-frame requests move straight to the next input. That
                        // also skips the doOCR fallback and the completion check below.
                        if (!scanResult.isComplete()) {
                            if (scanOpts.frameType == ScannerWrapper.ScannerFrameType.MULTIPLE) {
                                continue;
                            }

                            scanner.reset();
                            // isNew is true here because the preprocessed arrays stay attached to
                            // the result and the fallback below reads them again.
                            byte[] rotatedFrame = rotateFrame(preprocessedData.getNv21Buffer(), outWidth, outHeight, true);
                            byte[] rotatedFrameRgb = rotateFrameRgb(preprocessedData.getRgbBuffer(), outWidth, outHeight, true);

                            fpr = new ScanResultWrapper.FrameProcessingResult(null, outWidth, outHeight, true, "sequential_down", Thread.currentThread().getName(), null, 0);
                            frameBuffer.clear();
                            frameBuffer.put(rotatedFrame);
                            frameBufferRgb.clear();
                            frameBufferRgb.put(rotatedFrameRgb);
                            scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, outWidth, outHeight, isCropped, scanSingleFrame, scanOpts, fpr);
                            scanResult.addFrameProcessingResult(fpr);

                            scanner.reset();
                        }
                    }

                    // With OCR off and no complete result, the frame is rescanned once in onlySsa
                    // mode over the whole decoded frame. This writes onlySsa into the caller's
                    // options object, so later inputs, and later calls that reuse it, also run
                    // with onlySsa set.
                    if (!scanResult.isComplete() && scanOpts.doOCR == false) {
                        scanResult = null;
                        scanOpts.onlySsa = true;

                        // These corners span the original input size and are only recorded in the
                        // frame result. The scan itself uses the decoded buffers and their size.
                        EdgeCorners corners = new EdgeCorners(
                                new EdgeCorners.Point(0, 0),
                                new EdgeCorners.Point(preprocessedData.getOriginalInputWidth() - 1, 0),
                                new EdgeCorners.Point(preprocessedData.getOriginalInputWidth() - 1, preprocessedData.getOriginalInputHeight() - 1),
                                new EdgeCorners.Point(0, preprocessedData.getOriginalInputHeight() - 1)
                        );

                        if (scanner.isTaskAborted()) {
                            logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "aborted sequential scanning 2, key: {}", key);
                            scanner.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
                            scanner.clearScanner();
                            return scanner.getScanResult();
                        }

                        byte[] croppedFrame = preprocessedData.getNv21Buffer();
                        byte[] croppedFrameRgb = preprocessedData.getRgbBuffer();
                        int scanWidth = preprocessedData.getWidth();
                        int scanHeight = preprocessedData.getHeight();

                        // New buffers are sized to the decoded frame, because the ones above may
                        // have been sized for a crop.
                        frameNv21BufSize = EngineUtil.getNV21BufferSize(scanWidth, scanHeight);
                        frameBuffer = ByteBuffer.allocateDirect(frameNv21BufSize);
                        frameBufferRgb = ByteBuffer.allocateDirect(scanWidth * scanHeight * RESULT_IMG_CHANNEL);

                        if (croppedFrame == null || croppedFrame.length == 0) {
                            scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_CANNOT_CROP_CARD);
                            scanner.incIndexOfFrame();
                            continue;
                        }

                        if (extractFrame) {
                            String rawFilename = String.format("%s/%s_%d_%d_%d_cropped.raw", extractDirName, key, outWidth, outHeight, 0);
                            try (FileOutputStream fos = new FileOutputStream(rawFilename)) {
                                fos.write(croppedFrame);

                            } catch (Exception ex) {
                                logger.error("", ex);
                            }
                        }

                        ScanResultWrapper.FrameProcessingResult fpr = new ScanResultWrapper.FrameProcessingResult(corners, outWidth, outHeight, false, "sequantial_crop_up", Thread.currentThread().getName(), null, 0);
                        frameBuffer.clear();
                        frameBuffer.put(croppedFrame);
                        frameBufferRgb.clear();
                        frameBufferRgb.put(croppedFrameRgb);
                        // scanFrame copies onlySsa into ocrConfig, so the engine receives it set
                        // for this pass.
                        scanResult = scanner.scanFrame(key, frameBuffer, frameBufferRgb, scanWidth, scanHeight, isCropped, scanSingleFrame, scanOpts, fpr);
                        scanResult.addFrameProcessingResult(fpr);
                        scanner.reset();
                    }

                    logger.debug(String.format("%s Scan ID Card - scan image index: %d, result: %s", logHeader, i, scanResult != null ? scanResult.getResultCode().name() : "null"));
                    // The request key is stamped on the result after each input that reaches this
                    // point.
                    scanResult.setKey(key);
                    if (scanResult.isComplete()) {
                        break;
                    }
                }
            } catch (ScannerInitExceptionWrapper | ScannerRuntimeExceptionWrapper ex) {
                // Init and runtime wrapper exceptions propagate to the caller after the finally
                // block releases the scanner. Any other exception becomes ERR_UNKNOWN.
                throw ex;
            } catch (Exception ex) {
                scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_UNKNOWN);
            } finally {
                // This runs on every exit from the try, including the abort returns. The abort
                // paths release the scanner first, and destroyScanner's handle check makes this
                // second call skip the native destroy.
                if (scanner != null) {
                    scanner.getScanResult().setComplete(true);
                    scanner.clearScanner();
                }
            }

            t = System.currentTimeMillis() - st;
            logger.debug(ScannerWrapper.DEBUG_TIME_MARKER, "processing time of cropped frame scanning, time: {}", t);

            logger.info(String.format("%s key: %s, result: %s", logHeader, key, scanResult != null ? scanResult.getResultCode().name() : "null"));
        } else {
            // Reached when the handle is -1 or -2. No scan runs, and the scanner's result reports
            // ERR_INIT_FAIL_TESSDATA.
            System.out.println("tesseractDir:" + tesseractDir + " 6");
            scanner.setResultCode(ScannerWrapper.ScannerResultCode.ERR_INIT_FAIL_TESSDATA);
        }

        // Returns the scanner's own result, which is the object scanFrame last received from the
        // engine.
        return scanner.getScanResult();
    }

    /**
     * Scan single full frame
     *
     * @param frame : NV21 frame buffer
     * @param frameRgb : RGB frame buffer
     * @param scanSingleFrame : flag for single frame scan
     * @param findFace : flag for finding face object
     * @return scan result
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public ScanResultWrapper scanFullFrame(byte[] frame, byte[] frameRgb, boolean scanSingleFrame, boolean findFace) throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Copies both arrays into direct buffers of exactly their length. No frame size is passed:
        // the engine gets zeros for width and height and for the argument that scanFrame sets to
        // 1.
        ByteBuffer frameBuffer = ByteBuffer.allocateDirect(frame.length);
        frameBuffer.put(frame);

        ByteBuffer frameBufferRgb = ByteBuffer.allocateDirect(frameRgb.length);
        frameBufferRgb.put(frameRgb);

        // Runs as an uncropped scan with isCropped false, and the frame index still advances.
        return OcrEngine.detectCardInfo(this.scanResult, handle, ocrConfig, frameBuffer, frameBufferRgb, indexOfFrame++, 0, 0, 0, false, scanSingleFrame, findFace);
    }

    /**
     * Scan single frame
     *
     * @param key : scan request key
     * @param frameBuffer : frame buffer including data and offset
     * @param frameBufferRgb : frame buffer including data and offset
     * @param width : frame width
     * @param height : frame height
     * @param isCropped : flag for captured
     * @param scanSingleFrame : single frame scanning flag
     * @param scanOpts : scan options object
     * @param frameResult : frame result object
     * @return scan result wrapper object
     * @throws ScannerRuntimeExceptionWrapper
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public ScanResultWrapper scanFrame(String key, ByteBuffer frameBuffer, ByteBuffer frameBufferRgb, int width, int height, boolean isCropped, boolean scanSingleFrame, EngineScanOptions scanOpts, ScanResultWrapper.FrameProcessingResult frameResult) throws ScannerRuntimeExceptionWrapper, ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // An aborted scanner returns ABORTED at once without calling the engine.
        if (isAborted.get()) {
            scanResult.setResultCode(ScannerWrapper.ScannerResultCode.ABORTED);
            return scanResult;
        }

        // onlySsa is only ever switched on here, never off. Once a call sets it, every later scan
        // by this scanner keeps it.
        if (scanOpts.onlySsa) {
            ocrConfig.onlySsa = scanOpts.onlySsa;
        }

        logger.debug("scanFrame > detectCardInfo start");
        long recogframeST = System.currentTimeMillis();
        // The returned result replaces scanResult, and the frame index advances by one per call.
        scanResult = OcrEngine.detectCardInfo(scanResult, handle, ocrConfig, frameBuffer, frameBufferRgb, indexOfFrame++, width, height, 1, isCropped, scanSingleFrame, scanOpts.findFace);
        long recogframeTime = System.currentTimeMillis() - recogframeST;
        logger.debug("scanFrame > detectCardInfo end");
        // Per-frame detail is read back from the engine right after detection. The recorded time
        // covers only detectCardInfo.
        if(frameResult != null) {
            ScanResult frameScanResult = OcrEngine.getScanResult(ocrConfig);
            frameResult.setScanDetail(frameScanResult);
            frameResult.setTime(recogframeTime);
        }

        return scanResult;
    }

    /**
     * Crop Frame
     * This method will crop input buffer using borders
     *
     * @param inputBuffer : input buffer
     * @param width : width of input buffer
     * @param height : height of input buffer
     * @param corners : corners object includes points
     * @param outWidth : width of output buffer
     * @param outHeight : height of output buffer
     * @param type : type of return value (1: RGBA, 0: NV21)
     * @return cropped frame buffer
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static byte[] cropFrame(byte[] inputBuffer, int width, int height, EdgeCorners corners, int outWidth, int outHeight, int type) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Returns null for empty input, missing corners or an unknown type; scanList treats a null
        // NV21 crop as a failed candidate.
        if (inputBuffer == null || inputBuffer.length == 0) {
            return null;
        }

        if (null == corners) {
            return null;
        }

        if (type == 1) {
            // RGBA output takes outWidth*outHeight*4 bytes, and the engine writes the cropped card
            // into it.
            byte[] croppedBuffer = new byte[outWidth * outHeight * RESULT_IMG_CHANNEL];
            OcrEngine.cropCardImage(inputBuffer, width, height, type, corners.getBorders(), croppedBuffer, outWidth, outHeight);
            return croppedBuffer;
        } else if (type == 0) {
            // NV21 output is sized the same way preprocess sizes its NV21 buffer.
            int croppedNv21BufSize = EngineUtil.getNV21BufferSize(outWidth, outHeight);

            byte[] croppedBuffer = new byte[croppedNv21BufSize];
            OcrEngine.cropCardImage(inputBuffer, width, height, type, corners.getBorders(), croppedBuffer, outWidth, outHeight);

            return croppedBuffer;
        } else {
            return null;
        }
    }

    /**
     * Works like cropFrame for RGBA, but the output array is sized by frameWidth and frameHeight,
     * apart from the outWidth and outHeight passed to the engine. An engine result of 0 or less
     * returns null instead of the buffer.
     */
    public static byte[] getFrameImage(byte[] inputBuffer, int width, int height, EdgeCorners corners, int outWidth, int outHeight, int frameWidth, int frameHeight) {
        if (inputBuffer == null || inputBuffer.length == 0) {
            return null;
        }

        if (null == corners) {
            return null;
        }

        byte[] croppedBuffer = new byte[frameWidth * frameHeight * RESULT_IMG_CHANNEL];
        int pixelFormat = 1;
        int ret = OcrEngine.cropFrameImage(inputBuffer, width, height, pixelFormat, corners.getBorders(), croppedBuffer, outWidth, outHeight, frameWidth, frameHeight);
        if (ret <= 0) {
            return null;
        }

        return croppedBuffer;
    }

    /**
     * Rotate Frame
     * This method will rotate image 180 degree
     *
     * @param frame : NV21 frame
     * @param width : width of frame
     * @param height : height of frame
     * @param isNew : flag for return type
     * @return frame object rotated
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static byte[] rotateFrame(byte[] frame, int width, int height, boolean isNew) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // With isNew false, the same array is both source and destination, so the caller's buffer
        // is overwritten. A 180-degree turn keeps width and height, so the input and output
        // lengths always match.
        byte[] rotatedBuffer = frame;
        if (isNew) {
            rotatedBuffer = new byte[frame.length];
        }
        OcrEngine.rotateNV21Buffer180Degree(frame, rotatedBuffer, width, height);
        return rotatedBuffer;
    }

    /**
     * Rotate Frame
     * This method will rotate image 180 degree
     *
     * @param frame : RGB frame
     * @param width : width of frame
     * @param height : height of frame
     * @param isNew : flag for return type
     * @return frame object rotated
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static byte[] rotateFrameRgb(byte[] frame, int width, int height, boolean isNew) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Works like rotateFrame but for RGBA data; with isNew false the caller's array is
        // overwritten in place.
        byte[] rotatedBuffer = frame;
        if (isNew) {
            rotatedBuffer = new byte[frame.length];
        }
        OcrEngine.rotateRgbBuffer180Degree(frame, rotatedBuffer, width, height);
        return rotatedBuffer;
    }

    /**
     * Reset scanner
     * This is called when a card in a frame was failed
     *
     * @return result
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public boolean reset() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Returns true only when the engine returns a positive value.
        return OcrEngine.reset(this.handle, ocrConfig.scannerType) > 0;
    }

    /**
     * A null config and a null dInfo both read as FAILED_TO_CREATE_SCANNER. Otherwise the code
     * recorded in dInfo is returned.
     */
    public DetectionInfo.ErrorCode getEngineErrorCode() {
        if (ocrConfig == null) return DetectionInfo.ErrorCode.FAILED_TO_CREATE_SCANNER;
        if (ocrConfig.dInfo == null) return DetectionInfo.ErrorCode.FAILED_TO_CREATE_SCANNER;

        return ocrConfig.dInfo.errorCode;
    }


    /**
     * Checks for the per-type data files named <name>.traineddata in tessDirPath/tessdata. A
     * missing tessdata folder fails every type, and so does a type with no branch here.
     */
    private boolean isValidTesseractFile(ScannerWrapper.ScannerType type) {
        String tessExt = ".traineddata";
        Path tessPath = Paths.get(tessDirPath, "tessdata");
        boolean isValid = false;

        if (!Files.exists(tessPath)) {
            return isValid;
        }

        Path alienPath = Paths.get(tessPath.toString(), "alien" + tessExt);
        Path alienNumPath = Paths.get(tessPath.toString(), "ar_num" + tessExt);
        Path cardPath = Paths.get(tessPath.toString(), "card" + tessExt);
        Path namePath = Paths.get(tessPath.toString(), "name" + tessExt);
        Path engPath = Paths.get(tessPath.toString(), "eng" + tessExt);
        Path juminnumPath = Paths.get(tessPath.toString(), "juminnum" + tessExt);
        Path korPath = Paths.get(tessPath.toString(), "kor" + tessExt);
        Path numberPath = Paths.get(tessPath.toString(), "number" + tessExt);
        Path passportPath = Paths.get(tessPath.toString(), "passport" + tessExt);
        Path giroPath = Paths.get(tessPath.toString(), "giro" + tessExt);
        Path incomeNumPath = Paths.get(tessPath.toString(), "income_num" + tessExt);
        Path incomeAlphaPath = Paths.get(tessPath.toString(), "income_alpha" + tessExt);

        // For example, CREDIT needs card and name, and ID_AUTO needs number, juminnum, kor and
        // eng. BARCODE needs only the tessdata folder itself.
        if (type == ScannerWrapper.ScannerType.CREDIT) {
            if (Files.exists(cardPath) && Files.exists(namePath)) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.ID_AUTO) {
            if (Files.exists(numberPath) && Files.exists(juminnumPath) && Files.exists(korPath) && Files.exists(engPath)) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.ID_ALIEN) {
            if (Files.exists(alienNumPath) && Files.exists(alienPath) && Files.exists(korPath)) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.ID_ALIEN_BACK) {
            if (Files.exists(cardPath) && Files.exists(alienPath) && Files.exists(korPath) ) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.PASSPORT) {
            if (Files.exists(passportPath) && Files.exists(korPath)) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.GIRO) {
            if (Files.exists(giroPath)) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.HEALTH_INSURANCE) {
            if (Files.exists(korPath) && Files.exists(engPath) && Files.exists(cardPath) ) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.CERTIFICATE_OF_INCOME) {
            if (Files.exists(korPath) && Files.exists(engPath) && Files.exists(cardPath) && Files.exists(incomeNumPath) && Files.exists(incomeAlphaPath)) {
                isValid = true;
            }
        }
        else if (type == ScannerWrapper.ScannerType.BARCODE ){
            isValid = true;
        }

        return isValid;
    }

    /**
     * Cropped input always gets a 960x604 guide at the origin. Otherwise the guide is chosen from
     * the preview size recorded in the config, and that size is written back.
     */
    private OcrConfig setGuideLine(OcrConfig config, boolean isCropped) {
        if (isCropped) {
            config.setGuideLine(0, 0, GUIDE_FHD_WIDTH, GUIDE_FHD_HEIGHT);
        } else {
            // check camera preview size
            boolean supportsFHD = false;
            boolean supportsHD = false;
            boolean supportsVGA = false;

            int previewWidth = config.cameraPreviewWidth;
            int previewHeight = config.cameraPreviewHeight;

            // Only exact size matches count. A preview size that matches none is treated as
            // 1920x1080.
            if (previewWidth == RES_FHD_WIDTH && previewHeight == RES_FHD_HEIGHT) {
                supportsFHD = true;
            }
            if (previewWidth == RES_HD_WIDTH && previewHeight == RES_HD_HEIGHT) {
                supportsHD = true;
            }
            if (previewWidth == RES_VGA_WIDTH && previewHeight == RES_VGA_HEIGHT) {
                supportsVGA = true;
            }

            int guideLineWidth;
            int guideLineHeight;
            if (supportsFHD) {
                config.cameraPreviewWidth = RES_FHD_WIDTH;
                config.cameraPreviewHeight = RES_FHD_HEIGHT;
                guideLineWidth = GUIDE_FHD_WIDTH;
                guideLineHeight = GUIDE_FHD_HEIGHT;
            } else if (supportsHD) {
                config.cameraPreviewWidth = RES_HD_WIDTH;
                config.cameraPreviewHeight = RES_HD_HEIGHT;
                guideLineWidth = GUIDE_HD_WIDTH;
                guideLineHeight = GUIDE_HD_HEIGHT;
            } else if (supportsVGA) {
                config.cameraPreviewWidth = RES_VGA_WIDTH;
                config.cameraPreviewHeight = RES_VGA_HEIGHT;
                guideLineWidth = GUIDE_VGA_WIDTH;
                guideLineHeight = GUIDE_VGA_HEIGHT;
            } else { // max res
                config.cameraPreviewWidth = RES_FHD_WIDTH;
                config.cameraPreviewHeight = RES_FHD_HEIGHT;
                guideLineWidth = GUIDE_FHD_WIDTH;
                guideLineHeight = GUIDE_FHD_HEIGHT;
            }

            // Orientation 1 swaps the roles of the axes. For FHD, x = (1080-960)/2 = 60 and y =
            // (1920-604)/2 = 658, passed as setGuideLine(658, 60, 604, 960).
            if (config.orientation == 1) {
                int x = (config.cameraPreviewHeight - guideLineWidth) / 2;
                int y = (config.cameraPreviewWidth - guideLineHeight) / 2;
                config.setGuideLine(y, x, guideLineHeight, guideLineWidth);
            } else {
                // Otherwise the guide is centred. For FHD, x = (1920-960)/2 = 480 and y =
                // (1080-604)/2 = 238.
                int x = (config.cameraPreviewWidth - guideLineWidth) / 2;
                int y = (config.cameraPreviewHeight - guideLineHeight) / 2;
                config.setGuideLine(x, y, guideLineWidth, guideLineHeight);
            }
        }
        return config;
    }

    /**
     * initialize engine for processing cropped image or full frame
     *
     * @param isCroppedFrame : flag for cropped frame
     * @return engine handle, -1 if the tesseract directory is missing, -2 if tesseract data files are missing
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    private long initEngine(boolean isCroppedFrame) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // Both checks run before any native call, so a bad path returns -1 or -2 and leaves the
        // handle unchanged.
        if (!new File(this.tessDirPath).isDirectory()) {
            logger.error(this.tessDirPath + " directory does not exist.");
            return -1;
        }
        if (!isValidTesseractFile(ScannerWrapper.ScannerType.valueOf(ocrConfig.scannerType))) {
            logger.error("Invalid tesseract data path - path: " + this.tessDirPath + ", type: " + ocrConfig.scannerType);
            return -2;
        }

        // Frame numbering restarts for each engine opened.
        this.indexOfFrame = 0;
        this.ocrConfig.frameBuffer = ByteBuffer.allocate(10);

        // The guide line is set before init because OcrEngine.init receives the config.
        this.ocrConfig = setGuideLine(this.ocrConfig, isCroppedFrame);

        this.handle = OcrEngine.init(this.tessDirPath, this.ocrConfig);

        return this.handle;
    }

    /**
     * get buffer of border points
     *
     * @param width : frame width
     * @param height : frame height
     * @param borders : input border points ( type : array )
     * @param borderLength : length of borders
     * @param borderBundleCnt : number of border bundles
     * @return borders inside the frame, or null if the sizes do not match
     */
    private static ArrayList<float[]> getValidBorders(int width, int height, float[] borders, int borderLength, int borderBundleCnt) {
        // Expects exactly borderLength*borderBundleCnt floats and returns null otherwise. Each
        // bundle is copied out and kept only if every coordinate the inner loop visits lies within
        // 0..width-1 for x or 0..height-1 for y.
        int bordersSize = borders.length;
        if (bordersSize != borderLength * borderBundleCnt) {
            // programmer's error or invalid inputs
            return null;
        }

        ArrayList<float[]> validBorderList = new ArrayList<>();
        for (int bi = 0; bi < borderBundleCnt; ++bi) {
            float[] chk_border = new float[borderLength];
            int startIdx = bi * borderLength;
            System.arraycopy(borders, startIdx, chk_border, 0, borderLength);

            boolean valid = true;
            for (int i = 0 ; i < borderLength / 2 ; i += 2) {
                if (chk_border[i]       <    0  || chk_border[i]     >= width ) valid = false;
                if (chk_border[i + 1]   <    0  || chk_border[i + 1] >= height) valid = false;
            }

            if (valid) {
                validBorderList.add(chk_border);
            }
        }

        return validBorderList;
    }

    /**
     * Check that a frame of the given size can be held in an RGBA byte array
     *
     * @param width : frame width
     * @param height : frame height
     * @return true if the buffer size fits into an int
     */
    private static boolean fitsFrameBuffer(int width, int height) {
        // Non-positive sizes fail. The product is computed in long, so 30000x20000 gives
        // 2,400,000,000 bytes, which is above Integer.MAX_VALUE and fails.
        if (width <= 0 || height <= 0) {
            return false;
        }
        long size = (long) width * height * RESULT_IMG_CHANNEL;
        return size <= Integer.MAX_VALUE;
    }

    /**
     * Load all native libraries
     *
     * @return true if all libraries are loaded
     * @throws ScannerInitExceptionWrapper
     */
    public static boolean loadLibraries() throws ScannerInitExceptionWrapper {
        // checkLib and checkParams call this before each availability check.
        return OcrEngine.loadLibraries();
    }

    /**
     * Get version information
     *
     * @return version info
     */
    public static String getVersionInfo() {
        // This and the other version and date getters below return OcrEngine's values unchanged.
        return OcrEngine.getVersionInfo();
    }

    /**
     * Get jar version
     *
     * @return jar version
     */
    public static String getJarVersion() {
        return OcrEngine.getJarVersion();
    }

    /**
     * Get native library version
     *
     * @return native library version
     */
    public static String getNativeVersion() {
        return OcrEngine.getNativeVersion();
    }

    /**
     * Get release date
     *
     * @return release date
     */
    public static String getReleaseDate() {
        return OcrEngine.getReleaseDate();
    }

    /**
     * Check if native libraries are loaded properly
     *
     * @return true if native library loaded
     */
    public static boolean isLoadedNativeLibraries() {
        return OcrEngine.isLoadedNativeLibraries();
    }

    /**
     * Checking if OCR engine is available
     *
     * @return true if OCR engine is available
     */
    public static boolean isAvailableOcrEngine() {
        return OcrEngine.isAvailableOcrEngine();
    }

    /**
     * decode jpeg frame buffer into nv21 & rgb data buffers
     *
     * @param inputBuffer
     * @param outputBuffer
     * @param rgbBuffer
     * @param outWidth
     * @param outHeight
     * @return conversion result code
     * @throws ScannerInitExceptionWrapper
     * @throws ScannerEngineVersionExceptionWrapper
     */
    public static int getNv21BufferFromJPEG(byte[] inputBuffer, byte[] outputBuffer, byte[] rgbBuffer, int outWidth, int outHeight) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // This is the same native call preprocess and docOcr use. Those callers treat 1 as success
        // and 1001 as success with the width and height swapped.
        return OcrEngine.getNV21BufferFromJPEG(inputBuffer, outputBuffer, rgbBuffer, outWidth, outHeight);
    }

    /**
     * The engine encodes the RGBA buffer of width*height pixels to JPEG bytes at the given
     * quality.
     */
    public static byte[] writeRGBABufferToJpgBuffer(byte[] inputBuffer, int width, int height, int quality) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        return OcrEngine.writeRgbaBufferToJpgBuffer(inputBuffer, width, height, quality);
    }

    /**
     * Passes the bytes to the engine's encryption routine and returns its output.
     */
    public static byte[] writeBufferToEncryptedBuffer(byte[] inputBuffer) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        return OcrEngine.writeBufferToEncryptedBuffer(inputBuffer);
    }

    public static String getKey() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        return OcrEngine.getTempKey();
    }
}
