/*
 * Runs card and document OCR through one shared ScannerWrapper engine. It turns caller options
 * into EngineScanOptions, checks image bytes for JPEG or PNG headers, and rethrows the engine's
 * wrapper exceptions as this library's ScannerInitException, ScannerRuntimeException and
 * ScannerEngineVersionException. scanIDCard is the main path: it keeps only recognised images and
 * calls scanList. It then turns the returned ScanResultWrapper into a NorsaniaOcrScanResult
 * through getWrappedScanResult, getDetailScanResult and getIDDetailScanResult, and attaches mask
 * rectangles. The nested enums mirror the engine's scanner type, result code and frame type by
 * integer value, and their valueOf lookups throw IllegalArgumentException for values they lack.
 */
package com.norsania.mi.lib.engine;

import com.norsania.license.data.LicenseRequestResult;
import com.norsania.license.data.LicenseUsageRequestResult;
import com.norsania.mi.data.result.AlienBackScanResult;
import com.norsania.mi.data.result.CommonIDScanResult;
import com.norsania.mi.data.result.CreditCardScanResult;
import com.norsania.mi.data.result.DriverLicenseScanResult;
import com.norsania.mi.data.result.GiroScanResult;
import com.norsania.mi.data.result.PassportScanResult;
import com.norsania.mi.data.result.ResidentRegistrationScanResult;
import com.norsania.mi.data.result.ScanResult;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.EngineScanOptions;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.engine.ScannerWrapper.IDCardType;
import com.norsania.mi.engine.ScannerWrapper.ScannerEnumMapper;
import com.norsania.mi.engine.ScannerWrapper.ScannerFrameType;
import com.norsania.mi.engine.ScannerWrapper.ScannerResultCode;
import com.norsania.mi.engine.ScannerWrapper.ScannerType;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;
import com.norsania.mi.lib.BuildConfig;
import com.norsania.mi.lib.data.InputData;
import com.norsania.mi.lib.data.result.NorsaniaOcrAlienBackScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrCommonIDScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrDriverLicenseScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrPassportScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrResidentRegistrationScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrScanResult;
import com.norsania.mi.lib.exception.ScannerEngineVersionException;
import com.norsania.mi.lib.exception.ScannerInitException;
import com.norsania.mi.lib.exception.ScannerRuntimeException;
import com.norsania.mi.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * NorsaniaOcrScanner is a main interface for OCR engine. This interface has all APIs for card scanner
 * Norsania OCR scanner is implemented by this class.
 *
 * Tesseract training data is needed in the data path passed to the scan functions.
 */
public class NorsaniaOcrScanner {

	//---------------------------------------------------------------------
	// Fields.
	//---------------------------------------------------------------------

	private static final Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");
	/**
	 * Obtained once when the class initialises; scanIDCard, scanDoc, expireClient and renewClient
	 * all call through this single shared instance.
	 */
	static ScannerWrapper scannerWrapper = ScannerWrapper.getInstance();
	/**
	 * A primitive copied from ScannerWrapper.debugMode when this class initialises, so a later
	 * change to either field does not show up in the other.
	 */
	public static boolean debugMode = ScannerWrapper.debugMode;

	//---------------------------------------------------------------------
	// Methods.
	//---------------------------------------------------------------------

	/**
	 * gets Jpeg file buffer
	 *
	 * @param buffer image buffer(RGBA8888 format)
	 * @return Jpeg buffer
	 * @throws ScannerInitException
	 * @throws ScannerEngineVersionException
	 */
	public static byte[] getEncodedJpegBufferFromRGBA8888Buffer(byte[] buffer, int width, int height) throws ScannerInitException, ScannerEngineVersionException {
		byte[] buff = null;
		// Each wrapper exception is rethrown as this library's counterpart built from its message
		// alone, so the original exception is not attached as a cause.
		try {
			buff = ScannerWrapper.getEncodedJpegBufferFromRGBA8888Buffer(buffer, width, height);
		} catch (ScannerInitExceptionWrapper e) {
			throw new ScannerInitException(e.getMessage());
		} catch (ScannerEngineVersionExceptionWrapper e) {
			throw new ScannerEngineVersionException(e.getMessage());
		}
		return buff;
	}

	/**
	 * scan ID card
	 *
	 * @param key image key for log
	 * @param scanOptions
	 * @param buffers image buffer array (JPEG or PNG; other formats are skipped)
	 * @param debugPath data path of the engine
	 * @return wrapped scan result, or null if the engine returned no result
	 * @throws ScannerInitException
	 * @throws ScannerRuntimeException
	 * @throws ScannerEngineVersionException
	 */
	public static NorsaniaOcrScanResult scanIDCard(String key, ScanOptions scanOptions, ArrayList<byte[]> buffers, String debugPath) throws ScannerInitException, ScannerRuntimeException, ScannerEngineVersionException {
		// Both scanOptions and buffers must be non-null, since both are dereferenced while
		// building this log call. The nine option flags are logged together as one boolean array,
		// and the final validation placeholder is always filled with the literal false.
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "start scan, key: {}, frame size: {}, data path: {}, scanner type: {}, frame type: {}, option flags: {}, validation: {}",
				key, buffers.size(), debugPath, scanOptions.scannerType.getTypeName(), scanOptions.frameType.getTypeName(),
				new boolean[] {scanOptions.scanLicenseNumber, scanOptions.scanIssueDate, scanOptions.scanRegion,
						scanOptions.scanLicenseSerial, scanOptions.scanLicenseType, scanOptions.findFace,
						scanOptions.tryColorTest, scanOptions.limitAngle, scanOptions.findEdge},
				false);

		ScanResultWrapper result = null;

		// Frames are filtered by their header bytes: JPEG is tested first, then PNG, and any other
		// buffer is dropped without a log entry. The engine may therefore receive fewer frames
		// than were passed in, or none, and every kept frame carries the same key.
		ArrayList<InputData> inputlist = new ArrayList<InputData>();
		for(byte[] buff : buffers){
			if(isJPGImage(buff)){
				inputlist.add(new InputData(key, "image/jpeg", buff));
			}else if(isPNGImage(buff)){
				inputlist.add(new InputData(key, "image/png", buff));
			}
		}

		// Built before the engine call; see getEngineScanOptions for how each option maps to a
		// constructor position.
		EngineScanOptions options = getEngineScanOptions(scanOptions);

		try {
			// The engine is asked to build a ScanResultWrapper directly; a null return skips all
			// refinement below and makes this method return null.
			result = scannerWrapper.scanList(key, inputlist, options, debugPath, ScanResultWrapper.class);
		} catch (ScannerInitExceptionWrapper e) {
			throw new ScannerInitException(e.getMessage());
		} catch (ScannerRuntimeExceptionWrapper e) {
			throw new ScannerRuntimeException(e.getMessage());
		} catch (ScannerEngineVersionExceptionWrapper e) {
			throw new ScannerEngineVersionException(e.getMessage());
		}

		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "scan end, key: {}", key);

		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "start refining scan result, key: {}", key);
		NorsaniaOcrScanResult wrappedResult = null;
		// Mask rectangles are set after wrapping because getWrappedScanResult creates a new
		// NorsaniaOcrScanResult. Both the ID arrays and the passport arrays are taken from the raw
		// wrapper fields, whichever document type was detected.
		if (result != null) {
			wrappedResult = getWrappedScanResult(scanOptions, result);
			wrappedResult.setIdMaskRect(result.mask_rect_id_number_array, result.mask_rect_license_number_array,
					result.rect_id_issue_date_array, result.rect_id_overseas_residents_array);
			wrappedResult.setPassportMaskRect(result.mask_rect_kor_personal_num_array, result.mask_rect_passport_jumin_num_array,
					result.mask_rect_passport_num1_array, result.mask_rect_passport_num2_array
			);
		}
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "refining scan result end, key: {}", key);
		return wrappedResult;
	}

	/**
	 * Reads the first ten bytes and accepts only the JFIF layout: the SOI marker 0xFF 0xD8, an
	 * APP0 marker 0xFF 0xE0, and the ASCII text JFIF at offsets 6 to 9. Bytes 4 and 5, the segment
	 * length, are not checked. A JPEG whose first segment is another marker, such as Exif APP1
	 * (0xFF 0xE1), returns false. A buffer shorter than ten bytes fails because read returns fewer
	 * bytes, or -1 when empty.
	 */
	private static boolean isJPGImage(byte[] buff) {
		try (InputStream is = new ByteArrayInputStream(buff)){
			int size = 10;
			byte[] buffHeader = new byte[size];
			int readHeader = is.read(buffHeader);
			if(readHeader == size && buffHeader[0] == (byte) 0xFF && buffHeader[1] == (byte) 0xD8 && buffHeader[2] == (byte) 0xFF && buffHeader[3] == (byte)0xE0
					&& buffHeader[6] == 'J' && buffHeader[7] == 'F' && buffHeader[8] == 'I' && buffHeader[9] == 'F'){
				return true;
			}
		} catch (IOException e) {
			// InputStream.read and close declare IOException, so try-with-resources needs this
			// handler; any such error falls through to false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Compares the first eight bytes with the standard PNG signature: 0x89, the ASCII letters PNG,
	 * CR LF, 0x1A, LF. A buffer shorter than eight bytes cannot match because read returns fewer
	 * bytes.
	 */
	private static boolean isPNGImage(byte[] buff) {
		try(InputStream is = new ByteArrayInputStream(buff)) {
			int size = 8;
			byte[] buffHeader = new byte[size];
			int readHeader = is.read(buffHeader);
			if(readHeader == size && buffHeader[0] == (byte) 0x89 && buffHeader[1] == (byte) 0x50 && buffHeader[2] == (byte) 0x4E && buffHeader[3] == (byte)0x47
					&& buffHeader[4] == 0x0D && buffHeader[5] == 0x0A && buffHeader[6] == 0x1A && buffHeader[7] == 0x0A){
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * scan Document
	 *
	 * @param key image key for log
	 * @param buffer image buffer
	 * @param lang
	 * @param scanRect
	 * @return
	 * @throws ScannerInitException
	 * @throws ScannerRuntimeException
	 * @throws ScannerEngineVersionException
	 */
	public static String[] scanDoc(String key, byte[] buffer, String debugPath, String lang, int[] scanRect)
			throws ScannerInitException, ScannerRuntimeException, ScannerEngineVersionException {
		String[] result = null;

		// Unlike scanIDCard, a buffer that is neither JPEG nor PNG by header is still sent to the
		// engine, tagged UNKNOWN, rather than being dropped.
		CardScanner.InputImageFormat fm = CardScanner.InputImageFormat.UNKNOWN;
		if(isJPGImage(buffer)){
			fm = CardScanner.InputImageFormat.JPEG;
		}else if(isPNGImage(buffer)){
			fm = CardScanner.InputImageFormat.PNG;
		}

		try {
			// Exceptions are translated as in scanIDCard, and whatever array the engine returns,
			// null included, is passed back unchanged.
			result = scannerWrapper.scanDoc(key, debugPath, buffer, fm, lang, scanRect);
		} catch (ScannerInitExceptionWrapper e) {
			throw new ScannerInitException(e.getMessage());
		} catch (ScannerRuntimeExceptionWrapper e) {
			throw new ScannerRuntimeException(e.getMessage());
		} catch (ScannerEngineVersionExceptionWrapper e) {
			throw new ScannerEngineVersionException(e.getMessage());
		}

		return result;
	}

	/**
	 * expire the client object of OCR engine
	 *
	 * @return result of the engine's expireClient
	 */
	public static boolean expireClient(){ return scannerWrapper.expireClient(); }

	/**
	 * get the version info of OcrEngine
	 *
	 * @return version info string
	 */
	public static String getVersionInfo(){
		return ScannerWrapper.getVersionInfo();
	}

	/**
	 * @return true if the renewal succeeded
	 */
	public static boolean renewClient() {
		LicenseRequestResult r = scannerWrapper.renewClient();
		// Only LicenseUsageRequestResult.SUCCESS counts as a renewal; every other result yields
		// false.
		return r.getResult() == LicenseUsageRequestResult.SUCCESS;
	}

	private static boolean isValidMacAddress() {
		List<String> validMacList = Arrays.asList(BuildConfig.VALID_MAC_LIST);
		ArrayList<String> macList = new ArrayList<>();
		macList.addAll(validMacList);
		ArrayList<String> currentDeviceMacAddresses = Util.getMacAddresses();
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "check mac address: {}", currentDeviceMacAddresses.toString());
		
		if (!currentDeviceMacAddresses.isEmpty()) {
			for (String s1 : currentDeviceMacAddresses) {
				for (String s2 : macList) {
					if (s1.equalsIgnoreCase(s2)) {
						return true;
					}
				}
			}
		}
		logger.debug(ScannerWrapper.DEBUG_SEQ_MARKER, "check mac address: Fail, {}", currentDeviceMacAddresses.toString());
		return false;
	}


	/**
	 * Maps the caller's ScanOptions to the EngineScanOptions constructor purely by position, so
	 * the argument order must match that constructor exactly. Scanner and frame types cross over
	 * by integer value through the engine enums' valueOf. The literals false in the 14th position
	 * and true in the 16th are fixed for every call and do not come from ScanOptions.
	 */
	public static EngineScanOptions getEngineScanOptions(ScanOptions scanOptions) {
		EngineScanOptions options = new EngineScanOptions(ScannerWrapper.ScannerType.valueOf(scanOptions.scannerType.getValue()),
				scanOptions.scanLicenseNumber,
				scanOptions.scanIssueDate,
				scanOptions.scanRegion,
				scanOptions.scanLicenseSerial,
				scanOptions.scanLicenseType,
				scanOptions.findFace,
				scanOptions.tryColorTest,
				scanOptions.limitAngle,
				scanOptions.faceDataPath,
				scanOptions.eyeDataPath,
				ScannerWrapper.ScannerFrameType.valueOf(scanOptions.frameType.getValue()),
				scanOptions.numOfCardbox,
				false,
				scanOptions.findEdge,
				true,
				scanOptions.doOCR,
				scanOptions.doSSA,
				scanOptions.autoMode,
				scanOptions.threshFD,
				scanOptions.onlySsa);
		return options;
	}

	/**
	 * Chooses the detail record and detail type from the wrapper's scanner type. A scanner type
	 * outside the five handled here leaves detailType UNKNOWN and every detail slot null. In the
	 * single-type branches a null detail is tolerated, but a detail of another class makes the
	 * cast throw ClassCastException.
	 */
	private static NorsaniaOcrScanResult getWrappedScanResult(ScanOptions scanOptions, ScanResultWrapper srw){
		NorsaniaOcrResultType detailType = NorsaniaOcrResultType.UNKNOWN;

		CreditCardScanResult cciSR = null;
		NorsaniaOcrCommonIDScanResult idSR = null;
		GiroScanResult gsSR = null;

		ScanResult sr = getDetailScanResult(srw);
		if (srw.getScannerType() == ScannerWrapper.ScannerType.ID_AUTO) {
			if (sr != null) {
				// The CommonIDScanResult subtypes (driver licence, resident registration, alien back
				// and passport) are checked before the general CommonIDScanResult branch, which
				// would otherwise handle them as plain common IDs.
				if(sr instanceof  DriverLicenseScanResult) {
					DriverLicenseScanResult dlsr = (DriverLicenseScanResult)sr;
					// valueOf throws IllegalArgumentException when the engine's type has no
					// NorsaniaOcrResultType with the same value.
					detailType = NorsaniaOcrResultType.valueOf(dlsr.getType());
					idSR = getIDDetailScanResult(dlsr);
				} else if (sr instanceof ResidentRegistrationScanResult) {
					ResidentRegistrationScanResult rrsr = (ResidentRegistrationScanResult)sr;
					detailType = NorsaniaOcrResultType.valueOf(rrsr.getType());
					idSR = getIDDetailScanResult(rrsr);
				}  else if (sr instanceof AlienBackScanResult) {
					AlienBackScanResult absr = (AlienBackScanResult)sr;
					// Alien back results get the fixed ALIEN_REGISTRATION type instead of a
					// getType lookup, the same as in the ID_ALIEN_BACK branch below.
					detailType = NorsaniaOcrResultType.ALIEN_REGISTRATION;
					idSR = getIDDetailScanResult(absr);
				}  else if (sr instanceof PassportScanResult) {
					PassportScanResult psr = (PassportScanResult) sr;
					detailType = NorsaniaOcrResultType.valueOf(psr.getType());
					idSR = getIDDetailScanResult(psr);
				}  else if (sr instanceof CommonIDScanResult) {
					CommonIDScanResult cisr = (CommonIDScanResult)sr;
					detailType = NorsaniaOcrResultType.valueOf(cisr.getType());
					idSR = getIDDetailScanResult(cisr);
				}
			}
		} else if (srw.getScannerType() == ScannerWrapper.ScannerType.ID_ALIEN) {
			if (sr != null) {
				// ID_ALIEN expects a CommonIDScanResult; if the detail is one of its subclasses,
				// getIDDetailScanResult still fills the matching subtype record.
				CommonIDScanResult cisr = (CommonIDScanResult)sr;
				detailType = NorsaniaOcrResultType.valueOf(cisr.getType());
				idSR = getIDDetailScanResult(cisr);
			}
		} else if (srw.getScannerType() == ScannerWrapper.ScannerType.ID_ALIEN_BACK) {
			if (sr != null) {
				AlienBackScanResult absr = (AlienBackScanResult)sr;
				detailType = NorsaniaOcrResultType.ALIEN_REGISTRATION;
				idSR = getIDDetailScanResult(absr);
			}
		} else if (srw.getScannerType() == ScannerWrapper.ScannerType.PASSPORT) {
			if (sr != null) {
				PassportScanResult psr = (PassportScanResult) sr;
				detailType = NorsaniaOcrResultType.valueOf(psr.getType());
				idSR = getIDDetailScanResult(psr);
			}
		} else if (srw.getScannerType() == ScannerWrapper.ScannerType.GIRO) {
			if (sr != null) {
				gsSR = (GiroScanResult)sr;
			}
			// GIRO is reported as the detail type even when no detail record was found, whereas
			// the ID branches leave the type UNKNOWN when sr is null.
			detailType = NorsaniaOcrResultType.GIRO;
		}

		// The result code and scanner type go through the integer valueOf lookups below, which
		// throw IllegalArgumentException for values missing from these enums. updateAnalysisInfo
		// then runs on the finished object before it is returned.
		NorsaniaOcrScanResult scanResult = new NorsaniaOcrScanResult(
				srw.isComplete(),
				NorsaniaOcrScannerResultCode.valueOf(srw.getResultCode().getValue()),
				srw.getKey(),
				srw.getFrameIndex(),
				NorsaniaOcrScannerType.valueOf(srw.getScannerType().getValue()),
				detailType,
				srw.isColor(),
				cciSR,
				idSR,
				gsSR,
				srw.getRecogTime(),
				scanOptions,
				srw.getPreprocessedData(),
				srw.getFrameScanResultList(),
				srw.getSuccessTask(),
				null);
		scanResult.updateAnalysisInfo();
		return scanResult;
	}

	/**
	 * Reads the wrapper's fields into a map with Util.getMapFromResult and takes the entry stored
	 * under scanDetail. It returns null when the map cannot be built, when the map or the entry is
	 * missing, or when the entry is not a ScanResult, because the ClassCastException is caught.
	 */
	private static ScanResult getDetailScanResult(ScanResultWrapper srw) {
		Map<String, Object> m = null;
		try {
			m = Util.getMapFromResult(srw);
		} catch (IllegalAccessException e) {
			logger.error("Failed to get map from scan result.");
			return null;
		}

		ScanResult ssr = null;
		if (m != null) {
			try {
				ssr = (ScanResult)m.get("scanDetail");
			}catch (Exception e){
				return null;
			}
		}

		return ssr;
	}

	/**
	 * Builds the common ID fields from any CommonIDScanResult and fills at most one of the four
	 * type-specific records, picked by the first instanceof test that matches; a plain
	 * CommonIDScanResult leaves all four null. For example, a DriverLicenseScanResult yields a
	 * record with its driver type, number and serial, and the other three slots stay null.
	 */
	private static <C extends CommonIDScanResult> NorsaniaOcrCommonIDScanResult getIDDetailScanResult(C commonIDScanResult) {
		NorsaniaOcrResidentRegistrationScanResult rrsr = null;
		NorsaniaOcrDriverLicenseScanResult dlsr = null;
		NorsaniaOcrPassportScanResult psr = null;
		NorsaniaOcrAlienBackScanResult absr = null;
		if (commonIDScanResult instanceof  ResidentRegistrationScanResult) {
			rrsr = new NorsaniaOcrResidentRegistrationScanResult(
					((ResidentRegistrationScanResult) commonIDScanResult).getExpatriate()
			);
		} else if (commonIDScanResult instanceof DriverLicenseScanResult) {
			dlsr = new NorsaniaOcrDriverLicenseScanResult(
					((DriverLicenseScanResult) commonIDScanResult).getDriverType(),
					((DriverLicenseScanResult) commonIDScanResult).getDriverNumber(),
					((DriverLicenseScanResult) commonIDScanResult).getDriverSerial()
			);
		} else if (commonIDScanResult instanceof PassportScanResult) {
			psr = new NorsaniaOcrPassportScanResult(
					((PassportScanResult) commonIDScanResult).getNameKor(),
					((PassportScanResult) commonIDScanResult).getPassportNumber(),
					((PassportScanResult) commonIDScanResult).getExpiryDate(),
					((PassportScanResult) commonIDScanResult).getSex(),
					((PassportScanResult) commonIDScanResult).getPassportType(),
					((PassportScanResult) commonIDScanResult).getBirthday(),
					((PassportScanResult) commonIDScanResult).getPersonalNumber(),
					((PassportScanResult) commonIDScanResult).getIssuingCountry(),
					((PassportScanResult) commonIDScanResult).getNationality(),
					((PassportScanResult) commonIDScanResult).getSurName(),
					((PassportScanResult) commonIDScanResult).getGivenName(),
					((PassportScanResult) commonIDScanResult).getMrz1(),
					((PassportScanResult) commonIDScanResult).getMrz2()
			);
		} else if (commonIDScanResult instanceof AlienBackScanResult) {
			absr = new NorsaniaOcrAlienBackScanResult(
					((AlienBackScanResult) commonIDScanResult).getSerial(),
					((AlienBackScanResult) commonIDScanResult).getPermissionDate(),
					((AlienBackScanResult) commonIDScanResult).getExpiryDate(),
					((AlienBackScanResult) commonIDScanResult).getConfirmation()
			);
		}

		NorsaniaOcrCommonIDScanResult idSR = new NorsaniaOcrCommonIDScanResult(
				commonIDScanResult.getName(),
				commonIDScanResult.getIssuedDate(),
				commonIDScanResult.getRegion(),
				commonIDScanResult.getRegistrationNum(),
				commonIDScanResult.getPortrait(),
				commonIDScanResult.getMarkedImage(),
				commonIDScanResult.getUnmarkedImage(),
				commonIDScanResult.getMarkedFrame(),
				commonIDScanResult.getUnmarkedFrame(),
				commonIDScanResult.getFrameWidth(),
				commonIDScanResult.getFrameHeight(),
				commonIDScanResult.isValidation(),
				commonIDScanResult.getFoundFace(),
				commonIDScanResult.getFoundEye(),
				commonIDScanResult.getFaceRecogTime(),
				commonIDScanResult.getSpecularRatio(),
				commonIDScanResult.getIdTruth(),
				commonIDScanResult.getFd_confidence(),
				rrsr,
				dlsr,
				psr,
				absr);
		return idSR;
	}


	//---------------------------------------------------------------------
	// Public enum sub classes.
	//---------------------------------------------------------------------

	public enum NorsaniaOcrScannerType implements ScannerEnumMapper{
		/**
		 * Each constant wraps an engine ScannerType and takes its name and value from it, so the
		 * integers always match the engine's, while two constant names, IDCARD_AUTO and
		 * ID_ALIEN_REGISTRATION, differ from the engine's.
		 */
		UNKNOWN(ScannerType.UNKNOWN),
		IDCARD_AUTO(ScannerType.ID_AUTO),
		ID_ALIEN_REGISTRATION(ScannerType.ID_ALIEN),
		ID_ALIEN_BACK(ScannerType.ID_ALIEN_BACK),
		PASSPORT(ScannerType.PASSPORT),
		GIRO(ScannerType.GIRO);

		NorsaniaOcrScannerType(ScannerType scannerType){
			this.scannerType = scannerType;
		}

		@Override
		public String getTypeName() {
			return scannerType.getTypeName();
		}

		@Override
		public int getValue() {
			return scannerType.getValue();
		}

		/**
		 * Searches the constants in order and returns the first whose value matches; it overloads,
		 * rather than replaces, the compiler-generated valueOf(String). An unmatched value throws
		 * IllegalArgumentException, which getWrappedScanResult does not catch.
		 */
		public static NorsaniaOcrScannerType valueOf(int value){
			for(NorsaniaOcrScannerType scannerType : values()) {
				if(value == scannerType.getValue())
					return scannerType;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", value));
		}

		/**
		 * Matches on the integer value rather than on identity, so any engine constant with a
		 * counterpart value here is accepted.
		 */
		public static NorsaniaOcrScannerType valueOf(ScannerType scannerType){
			for(NorsaniaOcrScannerType scannerType1 : values()) {
				if(scannerType.getValue() == scannerType1.getValue())
					return scannerType1;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", scannerType.getValue()));
		}

		/**
		 * Package-private and not final; in this class it is assigned only by the constructor.
		 */
		ScannerType scannerType;
	}

	public enum NorsaniaOcrResultType implements ScannerEnumMapper {
		/**
		 * UNKNOWN and GIRO use fixed integers, while the four ID types take their values from the
		 * engine's IDCardType. valueOf(int) returns the first constant, in declaration order,
		 * whose value matches.
		 */
		UNKNOWN(-1),
		RESIDENT_REGISTRATION(IDCardType.RESIDENT_REGISTRATION),
		DRIVER_LICENSE(IDCardType.DRIVER_LICENSE),
		ALIEN_REGISTRATION(IDCardType.ALIEN_REGISTRATION),
		PASSPORT(IDCardType.PASSPORT),
		GIRO(5);


		NorsaniaOcrResultType(int value){
			this.value = value;
		}

		NorsaniaOcrResultType(IDCardType idCardType){
			this.value = idCardType.getValue();
		}

		@Override
		public String getTypeName() {
			return name();
		}

		@Override
		public int getValue() {
			return value;
		}

		/**
		 * getWrappedScanResult calls this with the engine's getType values; a type without a
		 * matching constant throws IllegalArgumentException and aborts the whole wrapping.
		 */
		public static NorsaniaOcrResultType valueOf(int value){
			for(NorsaniaOcrResultType scannerType : values()) {
				if(value == scannerType.getValue())
					return scannerType;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", value));
		}

		/**
		 * Compares only integer values, so an IDCardType whose value matches one of the fixed
		 * integers would resolve to that constant.
		 */
		public static NorsaniaOcrResultType valueOf(IDCardType idCardType){
			for(NorsaniaOcrResultType resultType : values()) {
				if(idCardType.getValue() == resultType.getValue())
					return resultType;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", idCardType.getValue()));
		}

		int value;
	}

	public enum NorsaniaOcrScannerResultCode implements ScannerEnumMapper {
		/**
		 * Each code copies the engine ScannerResultCode's integer when the enum initialises, so
		 * this list follows the engine's numbering.
		 */
		SUCCESS(ScannerResultCode.SUCCESS),
		ABORTED(ScannerResultCode.ABORTED),
		ERR_INIT_SCANNER(ScannerResultCode.ERR_INIT_SCANNER),
		ERR_EMPTY_BUFFER(ScannerResultCode.ERR_EMPTY_BUFFER),
		ERR_CANNOT_READ_IMAGE(ScannerResultCode.ERR_CANNOT_READ_IMAGE),
		ERR_CONV_NV21(ScannerResultCode.ERR_CONV_NV21),
		ERR_CANNOT_FIND_CARD(ScannerResultCode.ERR_CANNOT_FIND_CARD),
		ERR_CANNOT_CROP_CARD(ScannerResultCode.ERR_CANNOT_CROP_CARD),
		ERR_CANNOT_RECOG_CARD(ScannerResultCode.ERR_CANNOT_RECOG_CARD),
		ERR_EMPTY_IMAGE_LIST(ScannerResultCode.ERR_EMPTY_IMAGE_LIST),
		ERR_INIT_FAIL_TESSDATA(ScannerResultCode.ERR_INIT_FAIL_TESSDATA),
		ERR_TIMEOUT(ScannerResultCode.ERR_TIMEOUT),
		ERR_OUT_OF_MEMORY(ScannerResultCode.ERR_OUT_OF_MEMORY),
		ERR_TOO_SMALL_IMAGE_TO_SUPPORT(ScannerResultCode.ERR_TOO_SMALL_IMAGE_TO_SUPPORT),
		ERR_MINIMUM_ENGINE_VERSION(ScannerResultCode.ERR_MINIMUM_ENGINE_VERSION),
		ERR_UNAUTHORIZED_APPLICATION(ScannerResultCode.ERR_UNAUTHORIZED_APPLICATION),
		ERR_UNAUTHORIZED_DEVICE(ScannerResultCode.ERR_UNAUTHORIZED_DEVICE),
		ERR_CLIENT_ALREADY_IN_USE(ScannerResultCode.ERR_CLIENT_ALREADY_IN_USE),
		ERR_EXCEED_LICENSE_MAX_USAGE(ScannerResultCode.ERR_EXCEED_LICENSE_MAX_USAGE),
		ERR_EXPIRED_LICENSE(ScannerResultCode.ERR_EXPIRED_LICENSE),
		ERR_UNKNOWN(ScannerResultCode.ERR_UNKNOWN);


		NorsaniaOcrScannerResultCode(ScannerResultCode resultCode){
			this.value = resultCode.getValue();
		}

		@Override
		public String getTypeName() {
			return name();
		}

		@Override
		public int getValue() {
			return value;
		}

		/**
		 * getWrappedScanResult converts the engine's result code through this lookup; an engine
		 * code with no constant here throws IllegalArgumentException.
		 */
		public static NorsaniaOcrScannerResultCode valueOf(int value){
			for(NorsaniaOcrScannerResultCode resultCode : values()) {
				if(value == resultCode.getValue())
					return resultCode;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", value));
		}

		public static NorsaniaOcrScannerResultCode valueOf(ScannerResultCode resultCode){
			for(NorsaniaOcrScannerResultCode resultCode1 : values()) {
				if(resultCode.getValue() == resultCode1.getValue())
					return resultCode1;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", resultCode.getValue()));
		}

		int value;
	}

	public enum NorsaniaOcrScannerFrameType implements ScannerEnumMapper {
		/**
		 * Mirrors the engine's ScannerFrameType values; getEngineScanOptions hands the caller's
		 * frame type to the engine through getValue.
		 */
		MULTIPLE(ScannerFrameType.MULTIPLE),
		SINGLE(ScannerFrameType.SINGLE);

		NorsaniaOcrScannerFrameType(ScannerFrameType frameType){
			this.value = frameType.getValue();
		}

		@Override
		public String getTypeName() {
			return name();
		}

		@Override
		public int getValue() {
			return value;
		}

		/**
		 * Uses the same first-match search as the other enums; an unmatched value throws
		 * IllegalArgumentException.
		 */
		public static NorsaniaOcrScannerFrameType valueOf(int value){
			for(NorsaniaOcrScannerFrameType frameType : values()) {
				if(value == frameType.getValue())
					return frameType;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", value));
		}

		public static NorsaniaOcrScannerFrameType valueOf(ScannerFrameType frameType){
			for(NorsaniaOcrScannerFrameType frameType1 : values()) {
				if(frameType.getValue() == frameType1.getValue())
					return frameType1;
			}
			throw new IllegalArgumentException(String.format("%d is not supported type.", frameType.getValue()));
		}

		int value;
	}
}
