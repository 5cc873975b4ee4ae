/*
 * Wraps a native scanning engine behind static methods that share state through static fields.
 * loadLibraries loads the native libraries and reads the engine version, which sets the flags that
 * checkLibraryAvailability tests before the guarded native calls. detectCardInfo fills an
 * OcrConfig with the frame buffers and a fresh DetectionInfo, runs a barcode or card scan in
 * native code, and turns the DetectionInfo outcome into result codes on a ScanResultWrapper.
 * getScanResult builds a typed ScanResult from that DetectionInfo. init creates the native scanner
 * handle that the later per-handle calls use, so loadLibraries and then init must run before
 * scanning.
 */
package com.norsania.mi.engine;

import com.norsania.mi.data.result.AlienBackScanResult;
import com.norsania.mi.data.result.BarcodeScanResult;
import com.norsania.mi.data.result.CertificateOfIncomeResult;
import com.norsania.mi.data.result.CommonIDScanResult;
import com.norsania.mi.data.result.CreditCardScanResult;
import com.norsania.mi.data.result.DriverLicenseScanResult;
import com.norsania.mi.data.result.GiroScanResult;
import com.norsania.mi.data.result.HealthInsuranceResult;
import com.norsania.mi.data.result.PassportScanResult;
import com.norsania.mi.data.result.ResidentRegistrationScanResult;
import com.norsania.mi.data.result.ScanResult;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.DetectionInfo.ErrorCode;
import com.norsania.mi.engine.ScannerWrapper.IDCardType;
import com.norsania.mi.engine.ScannerWrapper.ScannerResultCode;
import com.norsania.mi.engine.ScannerWrapper.ScannerType;
import com.norsania.mi.engine.util.EngineUtil;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;
import com.norsania.mi.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Please do not create an instance.
 * </p>
 */
public final class OcrEngine {
    /**
     * Java-side version string, reported by getVersionInfo and getJarVersion next to the native
     * version.
     */
    private static final String VERSION = "1.3.0";
    private static final String RELEASE_DATE = "2022.09.28";
    private static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");
    private static final String logHeader = "[Scan Frame]";
    /**
     * Load flags shared by every static method; each library flag stays true once set, so a later
     * loadLibraries call does not reload that library.
     */
    static boolean isLoadedQjpeg = false;
    static boolean isLoadedOcrEngine = false;
    /**
     * True only when the native version check in loadLibraries passes; checkLibraryAvailability
     * throws the version exception while it is false.
     */
    static boolean availableOcrEngine = false;
    /**
     * Combined flag, recomputed at the end of loadLibraries, that the version getters and
     * checkLibraryAvailability read.
     */
    static boolean isLibraryLoaded = false;
    final static String libEnvName = "java.library.path";
    /**
     * Read once when the class initialises and used only in log messages.
     */
    final static String libpath = System.getProperty(libEnvName);
    final static String qjpegLibName = "qjpeg";
    /**
     * File name used only in log and exception text; the format turns "qjpeg" into "libqjpeg.so".
     */
    final static String qjpegLibFileName = String.format("lib%s.so", qjpegLibName);
    final static String ocrengineLibName = "qurammi";
    final static String ocrengineLibFileName = String.format("lib%s.so", ocrengineLibName);
    /**
     * Engine version parts stay 0 until the engine library is loaded and queried, so version
     * messages show 0.0.0 before a successful load.
     */
    static int engineMajorVersion = 0;
    static int engineMinorVersion = 0;
    static int enginePatchVersion = 0;

    /**
     * Loads each native library at most once, as tracked by the static flags, and on an
     * UnsatisfiedLinkError logs the search path and throws ScannerInitExceptionWrapper instead of
     * returning false. It returns isLibraryLoaded, so a caller sees true only when both load flags
     * are set.
     */
    protected static boolean loadLibraries() throws ScannerInitExceptionWrapper {
        boolean qjpegTest = false;
        boolean ocrTest = false;
        OcrEngine.isLoadedQjpeg = true;
        qjpegTest = true;

        String os = System.getProperty("os.name").toLowerCase();
        if (!os.contains("win") && !OcrEngine.isLoadedQjpeg) {
            try {
                System.loadLibrary(qjpegLibName);
                OcrEngine.isLoadedQjpeg = true;
                qjpegTest = true;
            } catch (UnsatisfiedLinkError e) {
                logger.error(String.format("qjpeg Version: v%s, Release Date: %s", VERSION, RELEASE_DATE));
                logger.error(String.format("%s : %s", libEnvName, libpath));
                logger.error(String.format("Load %s library : %s", qjpegLibFileName, "FAIL"));
                throw new ScannerInitExceptionWrapper("Failed to load native library : " + qjpegLibFileName);
            }
        }

        // Skipped when the engine library is already loaded, which keeps the version values read
        // on the first successful call.
        if (!OcrEngine.isLoadedOcrEngine) {
            try {
                System.loadLibrary(ocrengineLibName);
                OcrEngine.isLoadedOcrEngine = true;

                // The version getters are native, so they can only be called after
                // System.loadLibrary has succeeded.
                engineMajorVersion = GetMajorVersion();
                engineMinorVersion = GetMinorVersion();
                enginePatchVersion = GetPatchVersion();

                // Requires a major version of at least 1 with non-negative minor and patch parts;
                // for example 1.2.0 passes, while 0.9.5 leaves availableOcrEngine false and every
                // guarded call then throws the version exception.
                if (engineMajorVersion >= 1 && engineMinorVersion >= 0 && enginePatchVersion >= 0) {
                    availableOcrEngine = true;
                }

                // Set only when the engine library was loaded during this call, so a repeat call
                // skips the success logging below.
                ocrTest = true;
            } catch (UnsatisfiedLinkError e) {
                logger.error(String.format("OcrEngine Version: v%s, Release Date: %s", VERSION, RELEASE_DATE));
                logger.error(String.format("%s : %s", libEnvName, libpath));
                logger.error(String.format("Load %s library : %s", ocrengineLibFileName, "FAIL"));
                logger.error(String.format("Message : %s", e.getMessage()));
                throw new ScannerInitExceptionWrapper("Failed to load native library : " + ocrengineLibFileName);
            }
        }

        isLibraryLoaded = OcrEngine.isLoadedQjpeg && OcrEngine.isLoadedOcrEngine;

        // Logs the search path and load state only on the call that actually loaded the engine
        // library.
        if (qjpegTest && ocrTest) {
            logger.info(String.format("%s : %s", libEnvName, libpath));
            logLibrariesLoadState();

            if (OcrEngine.isLoadedOcrEngine) {
                logger.info(String.format("%s library version : %d.%d.%d", ocrengineLibFileName, engineMajorVersion, engineMinorVersion, enginePatchVersion));
            }
        }

        return isLoadedNativeLibraries();
    }

    /**
     * Returns "_" in place of the native version while the libraries are not loaded; otherwise it
     * uses a form such as "v1.2.0".
     */
    protected static String getVersionInfo() {
        String engineVersion = "_";
        if (OcrEngine.isLibraryLoaded) {
            engineVersion = String.format("v%d.%d.%d", engineMajorVersion, engineMinorVersion, enginePatchVersion);
        }
        return String.format("Java library version: v%s, Native library version: %s, Release Date: %s", VERSION, engineVersion, RELEASE_DATE);
    }

    protected static String getJarVersion() {
        return String.format("v%s", VERSION);
    }

    /**
     * Returns an empty string, not "_", when the libraries are not loaded, so callers can test for
     * emptiness.
     */
    protected static String getNativeVersion() {
        String engineVersion = "";
        if (OcrEngine.isLibraryLoaded) {
            engineVersion = String.format("v%d.%d.%d", engineMajorVersion, engineMinorVersion, enginePatchVersion);
        }
        return engineVersion;
    }

    protected static String getReleaseDate() {
        return RELEASE_DATE;
    }

    protected static boolean isLoadedNativeLibraries() {
        return OcrEngine.isLibraryLoaded;
    }

    protected static boolean isAvailableOcrEngine() {
        return OcrEngine.availableOcrEngine;
    }

    protected static void logLibrariesLoadState() {
        logger.info(String.format("Load %s library : %s", qjpegLibFileName, OcrEngine.isLoadedQjpeg ? "SUCCESS" : "FAIL"));
        logger.info(String.format("Load %s library : %s", ocrengineLibFileName, OcrEngine.isLoadedOcrEngine ? "SUCCESS" : "FAIL"));
    }

    /**
     * Checks loading before version, so an unloaded engine always reports the init error and never
     * the version error; the message cites 1.0.0 as the minimum, matching the check in
     * loadLibraries.
     */
    protected static void checkLibraryAvailability() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        if (!OcrEngine.isLibraryLoaded) {
            throw new ScannerInitExceptionWrapper("Failed to load native libraries.");
        }

        if (!availableOcrEngine) {
            String msg = String.format("Unable to use library, the required minimum version of library is not met. required version: %d.%d.%d, engine library version: %d.%d.%d", 1, 0, 0, engineMajorVersion,
                    engineMinorVersion, enginePatchVersion);
            throw new ScannerEngineVersionExceptionWrapper(msg);
        }
    }

    /**
     * Scans one frame. It writes the handle, buffers and flags into the caller's OcrConfig, which
     * the native scan reads, and it fills and returns the same scanResultWrapper it was given. It
     * throws for a missing config or empty buffers. For a failed scan it returns normally with an
     * error result code.
     */
    protected static ScanResultWrapper detectCardInfo(ScanResultWrapper scanResultWrapper, long handle, OcrConfig ocrConfig, ByteBuffer frameBuffer, ByteBuffer frameBufferRgb, int indexOfFrame,
                                                      int previewWidth, int previewHeight, int orientation, boolean isCropped, boolean scanSingleFrame, boolean findFace)
            throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        ScanResult scanResult = null;
        String scanResMsg = "";

        // The config is checked before the buffers because the buffers are stored into it below.
        if (ocrConfig == null) {
            scanResMsg = "The scan configuration is empty";
            throw new ScannerInitExceptionWrapper(scanResMsg);
        }

        // Only capacity is tested, so a buffer's position and limit do not affect this check; both
        // the frame and RGB buffers must be non-empty.
        if (frameBuffer == null || frameBuffer.capacity() <= 0) {
            scanResMsg = "The received image buffer is empty.";
            throw new ScannerInitExceptionWrapper(scanResMsg);
        }

        if (frameBufferRgb == null || frameBufferRgb.capacity() <= 0) {
            scanResMsg = "The received image buffer is empty.";
            throw new ScannerInitExceptionWrapper(scanResMsg);
        }

        // A new DetectionInfo for each frame keeps values from a previous frame out of this
        // result; the native scan reports through the instance placed on the config.
        DetectionInfo dInfo = new DetectionInfo();

        // Non-positive sizes or orientation keep whatever the config already holds; for example
        // previewWidth 0 leaves the previous cameraPreviewWidth in place.
        ocrConfig.handle = handle;
        if (previewWidth > 0)
            ocrConfig.cameraPreviewWidth = previewWidth;
        if (previewHeight > 0)
            ocrConfig.cameraPreviewHeight = previewHeight;
        if (orientation > 0)
            ocrConfig.orientation = orientation;
        ocrConfig.frameBuffer = frameBuffer;
        ocrConfig.frameBufferRgb = frameBufferRgb;
        ocrConfig.dInfo = dInfo;
        // Timeout and frame flags are reset or set for every call because the same config object
        // is reused across frames.
        ocrConfig.timeOut = false;
        ocrConfig.croppedFrame = isCropped;
        ocrConfig.singleFrame = scanSingleFrame;

        String debugMsg = String.format("%s id: %d, scanner type: %d, preview width: %d, preview height: %d, orientation: %d, cropped: %b, single frame: %b, index: %d", logHeader, handle,
                ocrConfig.scannerType, previewWidth, previewHeight, orientation, isCropped, scanSingleFrame, indexOfFrame);
        logger.debug(debugMsg);

        // Stays -1 only if neither branch assigns it; a value of -1 is treated as a failed edge
        // detection below.
        int state = -1;
        long recogST = System.currentTimeMillis();

        // Barcode scanners go through the QR/barcode native scan; every other scanner type uses
        // the card scan.
        if (ocrConfig.scannerType == ScannerType.BARCODE.getValue()) {
            state = scanBarcode(ocrConfig);
        } else {
            state = ScanFrame(ocrConfig);
        }

        // Recognition time covers only the native scan call, not the validation or result
        // building.
        long recogT = System.currentTimeMillis() - recogST;
        scanResultWrapper.setRecogTime(recogT);

        // Only native states 1, 2 and 3 count as a detected card; for example 0, 4 or -1 send the
        // frame straight to the error mapping.
        boolean edgeDetectSuccess = state > 0 && state < 4;
        scanResultWrapper.setScannerType(ScannerType.valueOf(ocrConfig.scannerType));
        // 스캔 결과 관련 변수
        boolean isSuccess = false;

        if (edgeDetectSuccess) {
            // Because && binds tighter than ||, onlySsa alone is enough to accept the frame,
            // whatever the detection flags or error code.
            if ((ocrConfig.dInfo.predicted() || ocrConfig.dInfo.detected()) && ocrConfig.dInfo.errorCode == ErrorCode.NO_ERROR || ocrConfig.onlySsa) {
                isSuccess = true;
                scanResMsg = "scan complete successfully.";
                // getScanResult returns null when the reported card type matches none of its
                // branches; that case is turned into a runtime exception here.
                scanResult = getScanResult(ocrConfig);
                if (scanResult == null) {
                    logger.debug("Scan result has null value");
                    throw new ScannerRuntimeExceptionWrapper("Scan result has null value.");
                }
                // With onlySsa, completion is forced to true; otherwise it follows the native
                // complete flag.
                if (ocrConfig.onlySsa) {
                    scanResultWrapper.setComplete(true);
                } else {
                    scanResultWrapper.setComplete(dInfo.complete);
                }
                // The result code depends only on dInfo.complete, so an accepted but incomplete
                // frame reports ERR_CANNOT_RECOG_CARD.
                scanResultWrapper.setResultCode(
                        dInfo.complete ? ScannerResultCode.SUCCESS : ScannerResultCode.ERR_CANNOT_RECOG_CARD
                );
                scanResultWrapper.setColor(dInfo.isColor);
                scanResultWrapper.setScanDetail(scanResult);
                // The rectangle arrays are passed through from DetectionInfo unchanged.
                scanResultWrapper.setMask_rect_id_number_array(ocrConfig.dInfo.mask_rect_id_number_array);
                scanResultWrapper.setMask_rect_license_number_array(ocrConfig.dInfo.mask_rect_license_number_array);
                scanResultWrapper.setRect_id_issue_date_array(ocrConfig.dInfo.rect_id_issue_date_array);
                scanResultWrapper.setRect_id_overseas_residents_array(ocrConfig.dInfo.rect_id_overseas_residents_array);
                scanResultWrapper.setMask_rect_kor_personal_num_array(ocrConfig.dInfo.mask_rect_kor_personal_num_array);
                scanResultWrapper.setMask_rect_passport_jumin_num_array(ocrConfig.dInfo.mask_rect_passport_jumin_num_array);
                scanResultWrapper.setMask_rect_passport_num1_array(ocrConfig.dInfo.mask_rect_passport_num1_array);
                scanResultWrapper.setMask_rect_passport_num2_array(ocrConfig.dInfo.mask_rect_passport_num2_array);

            }
        }

        // Reached both when edge detection failed and when detection passed but the flags or error
        // code rejected the frame; NO_ERROR here means no card was recognised rather than an
        // engine fault.
        if (!isSuccess) {
            if (ocrConfig.dInfo.errorCode == ErrorCode.NO_ERROR) {
                scanResMsg = "Failed to scan.";

                scanResultWrapper.setResultCode(ScannerResultCode.ERR_CANNOT_RECOG_CARD);
            } else if (ocrConfig.dInfo.errorCode == ErrorCode.LICENSE_EXPIRED) {
                scanResMsg = "Expired license.";
                scanResultWrapper.setResultCode(ScannerResultCode.ERR_EXPIRED_LICENSE);
            } else if (ocrConfig.dInfo.errorCode == ErrorCode.LICENSE_INVALID_PACKAGE) {
                scanResMsg = "Invalid application package.";

                scanResultWrapper.setResultCode(ScannerResultCode.ERR_UNAUTHORIZED_APPLICATION);
            } else if (ocrConfig.dInfo.errorCode == ErrorCode.FAILED_TO_LOAD_DATA) {
                scanResMsg = "Failed to load data.";
                System.out.println("tesseractDir: " + 1);

                scanResultWrapper.setResultCode(ScannerResultCode.ERR_INIT_FAIL_TESSDATA);
            } else if (ocrConfig.dInfo.errorCode == ErrorCode.FAILED_TO_CREATE_SCANNER) {
                scanResMsg = "Failed to create scanner.";

                scanResultWrapper.setResultCode(ScannerResultCode.ERR_INIT_SCANNER);
            } else if (ocrConfig.dInfo.errorCode == ErrorCode.ENGINE_OUT_OF_MEMORY) {
                scanResMsg = "Out-of-memory problem occurs.";

                scanResultWrapper.setResultCode(ScannerResultCode.ERR_OUT_OF_MEMORY);
            } else {
                // Any error code not listed above, including new native codes, maps to
                // ERR_UNKNOWN.
                scanResMsg = "Failed to unknown error.";

                scanResultWrapper.setResultCode(ScannerResultCode.ERR_UNKNOWN);
            }
        }
        logger.debug(String.format("%s id: %d, result message: %s, index: %d", logHeader, handle, scanResMsg, indexOfFrame));

        // The caller's frame index is echoed back so a result can be matched to its frame.
        scanResultWrapper.setFrameIndex(indexOfFrame);
        return scanResultWrapper;

    }

    /**
     * Chooses the result type from dInfo.cardScannerType, the type the native scan reported, not
     * from the configured scanner type. It returns null when no branch matches. config.handle is
     * used to fetch images from native code for completed ID scans.
     */
    protected static ScanResult getScanResult(OcrConfig config) {
        ScanResult scanResult = null;
        DetectionInfo dInfo = config.dInfo;
        long handle = config.handle;
        if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.CREDIT) {
            CreditCardScanResult sr = new CreditCardScanResult();
            sr.setCardnumber(Util.getString(dInfo.getCardNumber()));
            // The holder name is set only when the engine found a non-empty one, so otherwise the
            // result keeps its default value.
            if (dInfo.cardholderName != null && !dInfo.cardholderName.equals("")) {
                sr.setHoldername(dInfo.cardholderName);
            }
            // Builds "month/year" by plain concatenation; for example month 12 and year 25 give
            // "12/25".
            sr.setExpiry(dInfo.expiry_month + "/" + dInfo.expiry_year);
            scanResult = sr;
        } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.GIRO) {
            GiroScanResult giroRet = new GiroScanResult();
            giroRet.setGiroNum(Util.getString(dInfo.giro));
            giroRet.setCustomerRegNum(Util.getString(dInfo.crn));

            // The amount stays -1 when the trimmed text is not a valid integer; the parse failure
            // is logged but not thrown.
            int giroAmount = -1;
            try {
                giroAmount = Integer.parseInt(EngineUtil.getTrimString(dInfo.amount));
            } catch (NumberFormatException e) {
                String error = String.format("%s message: %s", logHeader, "Failed to convert string of giro amount to integer. value: " + dInfo.amount);
                logger.error(error, e);
            }

            giroRet.setAmount(giroAmount);
            giroRet.setAmountC(dInfo.amountC);
            giroRet.setAmount2C(dInfo.amount2C);
            giroRet.setGiroCode(dInfo.code);
            scanResult = giroRet;
        } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.ID_AUTO || ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.ID_ALIEN
                || ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.ID_ALIEN_BACK || ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.PASSPORT) {
            CommonIDScanResult idret = null;
            if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.PASSPORT) {
                PassportScanResult sr = new PassportScanResult();
                sr.setNameKor(Util.getString(dInfo.idNameKor));
                sr.setPassportNumber(Util.getString(dInfo.idPassportNo));
                sr.setExpiryDate(dInfo.idExpiry);
                sr.setSex(dInfo.idSex);
                sr.setPassportType(dInfo.idPassportType);
                sr.setBirthday(Util.getString(dInfo.idBirth));
                sr.setPersonalNumber(Util.getString(dInfo.idPersonalNo));
                sr.setIssuingCountry(dInfo.idRegion);
                sr.setNationality(dInfo.idNation);
                sr.setSurName(dInfo.idSurName);
                sr.setGivenName(dInfo.idGivenName);
                sr.setMrz1(Util.getString(dInfo.idMRZ1));
                sr.setMrz2(Util.getString(dInfo.idMRZ2));
                idret = sr;
                idret.setType(IDCardType.PASSPORT);
            } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.ID_AUTO) {

                // 해외 공중보건의(idType 5)가 resident(idType 3)로 들어오는 현상 처리

                if (dInfo.idType == 5) { // overseas and public health doc
                    dInfo.idType = 4; // overseas
                } else if (dInfo.idType == 4) { // overseas (but normal->res)
                    dInfo.idType = 3; // resident
                }

                // The remapped number decides the result class; types not handled below get a
                // plain CommonIDScanResult.
                IDCardType idType = IDCardType.valueOf(dInfo.idType);
                if (idType == IDCardType.RESIDENT_REGISTRATION) {
                    ResidentRegistrationScanResult sr = new ResidentRegistrationScanResult();
                    sr.setExpatriate(dInfo.idOverSeasResident);
                    idret = sr;
                } else if (idType == IDCardType.DRIVER_LICENSE) {
                    DriverLicenseScanResult sr = new DriverLicenseScanResult();
                    sr.setDriverType(dInfo.idLicenseType);
                    sr.setDriverNumber(Util.getString(dInfo.idLicenseNumber));
                    sr.setDriverSerial(Util.getString(dInfo.idLicenseSerial));
                    idret = sr;
                } else if (idType == IDCardType.ALIEN_REGISTRATION) {
                    ResidentRegistrationScanResult sr = new ResidentRegistrationScanResult();
                    sr.setExpatriate(dInfo.idOverSeasResident);
                    idret = sr;
                } else if (idType == IDCardType.PASSPORT) {
                    PassportScanResult sr = new PassportScanResult();
                    sr.setNameKor(Util.getString(dInfo.idNameKor));
                    sr.setPassportNumber(Util.getString(dInfo.idPassportNo));
                    sr.setExpiryDate(dInfo.idExpiry);
                    sr.setSex(dInfo.idSex);
                    sr.setPassportType(dInfo.idPassportType);
                    sr.setBirthday(Util.getString(dInfo.idBirth));
                    sr.setPersonalNumber(Util.getString(dInfo.idPersonalNo));
                    sr.setIssuingCountry(dInfo.idRegion);
                    sr.setNationality(dInfo.idNation);
                    sr.setSurName(dInfo.idSurName);
                    sr.setGivenName(dInfo.idGivenName);
                    sr.setMrz1(Util.getString(dInfo.idMRZ1));
                    sr.setMrz2(Util.getString(dInfo.idMRZ2));
                    idret = sr;
                    idret.setType(IDCardType.PASSPORT);
                } else {
                    idret = new CommonIDScanResult();
                }
                // Sets the type for every auto-detected ID, so it replaces the PASSPORT type set
                // in the passport branch with the same value.
                idret.setType(idType);
            } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.ID_ALIEN) {
                ResidentRegistrationScanResult sr = new ResidentRegistrationScanResult();
                sr.setExpatriate(dInfo.idOverSeasResident); // OverSeasResident 0 : 외국국적 자동차면허, 1: 외국인등록증-외국인거주증
                idret = sr;
                idret.setType(IDCardType.ALIEN_REGISTRATION);
            } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.ID_ALIEN_BACK) {
                AlienBackScanResult sr = new AlienBackScanResult();
                sr.setSerial(Util.getString(dInfo.idAlienSerial));
                sr.setPermissionDate(dInfo.idAlienPermissionDate);
                sr.setExpiryDate(dInfo.idAlienExpiryDate);
                sr.setConfirmation(dInfo.idAlienConfirmation);
                idret = sr;
                idret.setType(IDCardType.ALIEN_REGISTRATION);
            } else {
                idret = new CommonIDScanResult();
            }
            if (null != idret) {
                // Validation is copied only for auto and passport scans; alien front and back
                // results keep their default.
                if (ScannerType.valueOf(dInfo.cardScannerType) != ScannerType.ID_ALIEN && ScannerType.valueOf(dInfo.cardScannerType) != ScannerType.ID_ALIEN_BACK) {
                    idret.setValidation(dInfo.idValid);
                }
                idret.setIdTruth(dInfo.idTruth);
                idret.setFdConfidence(dInfo.fd_confidence);
                idret.setName(Util.getString(dInfo.idName));
                idret.setIssuedDate(Util.getString(dInfo.idIssueDate));
                idret.setRegion(dInfo.idRegion);
                idret.setRegistrationNum(Util.getString(dInfo.getIDNumber()));

                // Images are pulled from the native scanner by handle only for completed scans;
                // the two frame images are always left null.
                if (dInfo.complete) {
                    byte[] photoBytes = getDetectedPhotoImage(handle);
                    byte[] cardBytes = getDetectedCardImage(handle);
                    byte[] orgCardBytes = getDetectedOrgCardImage(handle);

                    byte[] frameBytes = null;
                    byte[] orgFrameBytes = null;

                    idret.setPortrait(photoBytes);
                    idret.setMarkedImage(cardBytes);
                    idret.setUnmarkedImage(orgCardBytes);
                    idret.setMarkedFrame(frameBytes);
                    idret.setUnmarkedFrame(orgFrameBytes);
                    // Rounds scores to two decimals; for example 0.8765 becomes round(87.65) = 88,
                    // then 0.88.
                    idret.setFoundFace(Math.round((dInfo.faceScore) * 100.0) / 100.0f);
                    idret.setFoundEye(Math.round(dInfo.eyeScore * 100.0) / 100.0f);
                    idret.setFaceRecogTime(dInfo.faceDetectTime);
                    idret.setSpecularRatio(dInfo.specularRatio);
                }
            }
            scanResult = idret;
        } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.HEALTH_INSURANCE) {
            HealthInsuranceResult hir = new HealthInsuranceResult();
            hir.setName(Util.getString(dInfo.hiName));
            hir.setIssueNumber(Util.getString(dInfo.hiIssueNo));
            hir.setResidentRegistrationNumber(Util.getString(dInfo.hiResRegNo));
            hir.setDateOfIssue(dInfo.hiDateOfIssue);
            hir.setSubscriberClassification(dInfo.hiSubsClass);
            hir.setBusinessEstablishmentName(dInfo.hiBizEstName);
            hir.setDateOfAcquisition(dInfo.hiDateOfAcq);
            hir.setDateOfDisqualification(dInfo.hiDateOfDsq);
            scanResult = hir;
        } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.CERTIFICATE_OF_INCOME) {
            CertificateOfIncomeResult coir = new CertificateOfIncomeResult();
            coir.setName(Util.getString(dInfo.coiName));
            coir.setIssuingNumber(Util.getString(dInfo.coiIssueNo));
            coir.setIssuingType(dInfo.coiIssueType);
            coir.setAddress(dInfo.coiAddress);
            coir.setResidentRegistrationNumber(Util.getString(dInfo.coiResRegNo));
            coir.setTypeOfIncome(dInfo.coiTypeOfIncome);
            coir.setTaxYear(dInfo.coiTaxYear);
            coir.setNameOfCompany(dInfo.coiNameOfCompany);
            // Each business registration number is converted separately, so the result array has
            // the same length as the native array, including zero.
            String[] strArr = new String[dInfo.coiBizRegNo.length];
            for (int i = 0; i < dInfo.coiBizRegNo.length; i++) {
                strArr[i] = Util.getString(dInfo.coiBizRegNo[i]);
            }
            coir.setBusinessRegistrationNumber(strArr);
            coir.setAmountOfIncome(dInfo.coiAmountOfIncome);
            coir.setTotalIncomeTaxCalculation(dInfo.coiTotalIncomeTaxCalc);
            scanResult = coir;
        } else if (ScannerType.valueOf(dInfo.cardScannerType) == ScannerType.BARCODE) {
            String barcodeString = null;
            try {
                // The barcode bytes are decoded as EUC-KR; if the JVM lacks that charset, the
                // string stays null and the result carries a null barcode string.
                barcodeString = new String(dInfo.barcode_str, "euc-kr");
            } catch (UnsupportedEncodingException e) {

            }
            BarcodeScanResult bsr = new BarcodeScanResult();
            bsr.setBarcodeType(dInfo.barcode_type);
            bsr.setBarcodeString(barcodeString);
            scanResult = bsr;
        }

        return scanResult;
    }

    /**
     * <p>
     * Load certification key in the file system on the local device.
     * </p>
     * <p>
     * If there is no certification key file, return empty string.
     * </p>
     *
     * @param path certification key file path
     * @return certification key value
     */
    public static String getLocalKey(String path) {
        // Returns an empty string for a null or missing path, a directory, or a read failure.
        // Otherwise it returns the whole file content, including any trailing newline, decoded
        // with the platform default charset.
        String licenseKey = "";
        try {
            File f = new File(path);
            if (f != null) {
                if (f.exists() && f.isFile()) {
                    try {
                        byte[] encodedBytes = Files.readAllBytes(Paths.get(path));
                        licenseKey = new String(encodedBytes);
                    } catch (IOException e) {
                        licenseKey = "";
                    }
                }
            }
        } catch (Exception e) {
            licenseKey = "";
        }
        return licenseKey;
    }

    /**
     * Creates a native scanner and returns its handle, which the caller passes to detectCardInfo,
     * reset, stopTask and destroy.
     */
    protected static long init(String tessDirPath, OcrConfig ocrConfig) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        // certification key check
        String KEY_PATH = "license.key";
        // e.g.
        // VM Options : -Dlicense.key.path=/license.key
        final String KEY_PATH_PROPERTY = "license.key.path";
        try {
            // The key file is read only when the license.key.path system property is set and
            // non-empty; otherwise ocrConfig.licenseKey is left as the caller set it, and any
            // exception here is swallowed.
            String newKeyName = System.getProperty(KEY_PATH_PROPERTY);
            if (newKeyName != null && !"".equals(newKeyName)) {
                KEY_PATH = newKeyName;
                ocrConfig.licenseKey = getLocalKey(KEY_PATH);
            }
        } catch (Exception ignored) {
        }
        // CardScanner.class is passed so the native side receives the scanner class along with the
        // config.
        return Init(CardScanner.class, tessDirPath, ocrConfig);
    }

    /**
     * Releases the native scanner for a handle from init; the scanner type is passed along with
     * the handle.
     */
    protected static void destroy(long handle, int scannerType) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        Destroy(handle, scannerType);
    }

    /**
     * Guarded pass-through to native card-edge detection, which writes its border points into the
     * border array.
     */
    protected static int detectCard(byte[] preview, int width, int height, int pixelFormat, float[] border, int borderBundleCnt, int type, boolean limitAngle)
            throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return DetectCard(preview, width, height, pixelFormat, border, borderBundleCnt, type, limitAngle);
    }

    /**
     * Guarded conversion of a JPEG buffer into the caller-supplied NV21 and RGB output buffers at
     * the given size.
     */
    protected static int getNV21BufferFromJPEG(byte[] inputBuffer, byte[] outputBuffer, byte[] rgbBuffer, int outWidth, int outHeight)
            throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return getNV21FromJPEG(inputBuffer, outputBuffer, rgbBuffer, outWidth, outHeight);
    }

    /**
     * Guarded pass-through to native document OCR over the regions listed in rois.
     */
    protected static String[] docOcr(byte[] rgbBuffer, int width, int height, String assetPath, String lang, int[] rois) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return AnyDocOCR(rgbBuffer, width, height, assetPath, lang, rois);
    }

    protected static int cropCardImage(byte[] preview, int previewWidth, int previewHeight, int pixelFormat, float[] border, byte[] cardBuf, int cardWidth, int cardHeight)
            throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return GetCardImage(preview, previewWidth, previewHeight, pixelFormat, border, cardBuf, cardWidth, cardHeight);
    }

    /**
     * Unlike the other wrappers, it reports an unavailable engine as a negative result code value
     * instead of throwing, so callers must check the returned int.
     */
    protected static int cropFrameImage(byte[] preview, int previewWidth, int previewHeight, int pixelFormat, float[] border, byte[] cardBuf, int cardWidth, int cardHeight, int frameWidth,
                                        int frameHeight) {
        try {
            checkLibraryAvailability();
        } catch (ScannerInitExceptionWrapper e) {
            logger.error(e.getMessage());
            return ScannerResultCode.ERR_INIT_SCANNER.getValue();
        } catch (ScannerEngineVersionExceptionWrapper scannerEngineVersionExceptionWrapper) {
            logger.error(scannerEngineVersionExceptionWrapper.getMessage());
            return ScannerResultCode.ERR_MINIMUM_ENGINE_VERSION.getValue();
        }

        return GetFrameImage(preview, previewWidth, previewHeight, pixelFormat, border, cardBuf, cardWidth, cardHeight, frameWidth, frameHeight);
    }

    /**
     * Always rotates by 180 degrees into the caller's output buffer.
     */
    protected static int rotateNV21Buffer180Degree(byte[] inputBuffer, byte[] outputBuffer, int width, int height)
            throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return rotateNV21Buffer(inputBuffer, outputBuffer, width, height, 180);
    }

    protected static int rotateRgbBuffer180Degree(byte[] inputBuffer, byte[] outputBuffer, int width, int height)
            throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return rotateRgbBuffer(inputBuffer, outputBuffer, width, height, 180);
    }

    /**
     * Asks the native side to stop the scan running on this handle.
     */
    protected static void stopTask(long handle) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        stopScanTask(handle);
    }

    protected static int reset(long handle, int type) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return resetScanner(handle, type);
    }

    protected static byte[] writeRgbaBufferToJpgBuffer(byte[] inputBuffer, int width, int height, int quality) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return writeRGBABufferToJpgBuffer(inputBuffer, width, height, quality);
    }

    protected static byte[] writeBufferToEncryptedBuffer(byte[] inputBuffer) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return writeEncryptedBuffer(inputBuffer);
    }

    /**
     * Called by detectCardInfo for barcode scanners; the native barcode scan reads and fills the
     * same OcrConfig that ScanFrame uses.
     */
    protected static int scanBarcode(OcrConfig ocrConfig) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return QrCodeScanFrame(ocrConfig);
    }

    protected static String getTempKey() throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        checkLibraryAvailability();

        return getKey();
    }

    /**
     * Native entry points; Init returns the handle that the per-handle functions below expect.
     */
    private static native long Init(Object scannerClass, String tessDirPath, Object ocrConfig);

    private static native int ScanFrame(Object ocrConfig);

    private static native void Destroy(long handle, int scannerType);

    private static native int getNV21FromJPEG(byte[] inputBuffer, byte[] outputBuffer, byte[] rgbBuffer, int outWidth, int outHeight);

    public static native String[] AnyDocOCR(byte[] rgbBuffer, int width, int height, String assetPath, String lang, int[] rois);

    private static native int rotateNV21Buffer(byte[] inputBuffer, byte[] outputBuffer, int width, int height, int angle);

    private static native int rotateRgbBuffer(byte[] inputBuffer, byte[] outputBuffer, int width, int height, int angle);

    private static native int DetectCard(byte[] preview, int width, int height, int pixelFormat, float[] border, int borderBundleCnt, int type, boolean limitAngle);

    private static native int GetCardImage(byte[] preview, int previewWidth, int previewHeight, int pixelFormat, float[] border, byte[] cardBuf, int cardWidth, int cardHeight);

    private static native int GetFrameImage(byte[] preview, int previewWidth, int previewHeight, int pixelFormat, float[] border, byte[] cardBuf, int cardWidth, int cardHeight, int frameWidth, int frameHeight);

    private static native boolean nUseNeon();

    private static native boolean nUseVfp3();

    private static native byte[] getDetectedPhotoImage(long handle);

    private static native byte[] getDetectedCardImage(long handle);

    private static native byte[] getDetectedFrameImage(long handle);

    private static native byte[] getDetectedFullFrameImage(long handle);

    private static native byte[] getDetectedOrgFrameImage(long handle);

    private static native byte[] getDetectedOrgCardImage(long handle);

    private static native byte[] writeRGBABufferToJpgBuffer(byte[] inputBuffer, int width, int height, int quality);

    private static native byte[] writeEncryptedBuffer(byte[] inputBuffer);

    private static native int resetScanner(long handle, int type);

    private static native int GetMajorVersion();

    private static native int GetMinorVersion();

    private static native int GetPatchVersion();

    private static native String GetVersionInfo();

    private static native void stopScanTask(long handle);

    private static native boolean isScanTaskDone(long handle);

    private static native int QrCodeScanFrame(Object ocrConfig);

    private static native String getKey();
}
