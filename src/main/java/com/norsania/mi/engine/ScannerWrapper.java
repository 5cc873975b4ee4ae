/*
 * Entry point from the library into the engine. It is a lazily created singleton whose instance
 * methods route card scans, document OCR and licence renew or expire calls. Static helpers encode
 * RGBA buffers as JPEG and report the version. scanList picks CardScanner's threaded or sequential
 * path from the frame type and the scanner type. The nested enums map engine integers to named
 * constants through one shared lookup, find, and each enum has its own fallback. Licence failures
 * are caught and returned as a refused result or false instead of being thrown.
 */
package com.norsania.mi.engine;

import com.norsania.license.LicenseManager;
import com.norsania.license.data.LicenseRequestResult;
import com.norsania.mi.data.InputDataWrapper;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Single entry point of the engine layer. The first getInstance call loads the native libraries;
 * a load failure is logged, and every later native call reports it as an init failure.
 */
public class ScannerWrapper {
    private static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");

    public static final Marker DEBUG_SEQ_MARKER = MarkerFactory.getMarker("DEBUG_SEQ");
    public static final Marker DEBUG_TIME_MARKER = MarkerFactory.getMarker("DEBUG_TIME");

    /**
     * The same switch as CardScanner.debugMode, read from the system property "norsania.mi.debug".
     */
    public static boolean debugMode = CardScanner.debugMode;

    /**
     * Passed unchanged as the quality argument for every JPEG this class encodes.
     */
    static final int JPEG_QUALITY = 95;

    /**
     * Null until the first getInstance call, and never reset afterwards.
     */
    private static ScannerWrapper scannerWrapper;

    private ScannerWrapper() {
    }

    /**
     * synchronized lets only one first caller create the instance and load the libraries. Because
     * the field is assigned before loading, a failed load is not retried: later calls find the
     * instance already set.
     */
    public static synchronized ScannerWrapper getInstance() {
        if (scannerWrapper == null) {
            scannerWrapper = new ScannerWrapper();
            try {
                CardScanner.loadLibraries();
            } catch (ScannerInitExceptionWrapper e) {
                logger.error(e.getMessage());
            }
        }
        return scannerWrapper;
    }

    /**
     * A single frame of an ID type goes through the threaded path, which reads only the first
     * frame and builds the frame images. Every other request is scanned sequentially.
     */
    public ScanResultWrapper scanList(String key, ArrayList<? extends InputDataWrapper> inputList, EngineScanOptions scanOpts, String dataPath, Class<? extends ScanResultWrapper> scanResultType)
            throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        ScannerType type = scanOpts.scannerType;
        // SINGLE with ID_AUTO, ID_ALIEN, ID_ALIEN_BACK or PASSPORT takes the threaded path.
        // ID_AUTO with MULTIPLE, CREDIT with SINGLE, or a null frame type goes sequential.
        // scanOpts must not be null, because it is read before either path is chosen.
        if (scanOpts.frameType == ScannerFrameType.SINGLE
                && (type == ScannerType.ID_AUTO || type == ScannerType.ID_ALIEN || type == ScannerType.ID_ALIEN_BACK || type == ScannerType.PASSPORT)) {
            return CardScanner.scanThread(key, inputList, scanOpts, dataPath, scanResultType);
        }
        return CardScanner.scanList(key, inputList, scanOpts, dataPath, scanResultType);
    }

    public String[] scanDoc(String key, String dataPath, byte[] buffer, CardScanner.InputImageFormat format, String lang, int[] rects)
            throws ScannerInitExceptionWrapper, ScannerRuntimeExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        return CardScanner.docOcr(key, dataPath, buffer, format, lang, rects);
    }

    public static byte[] getEncodedJpegBufferFromRGBA8888Buffer(byte[] buffer, int width, int height) throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper {
        // This static method does not go through getInstance, so it loads the libraries itself,
        // and unlike getInstance it lets a load failure reach the caller.
        CardScanner.loadLibraries();
        return CardScanner.writeRGBABufferToJpgBuffer(buffer, width, height, JPEG_QUALITY);
    }

    public static String getVersionInfo() {
        return CardScanner.getVersionInfo();
    }

    /**
     * A licence manager that cannot start leaves the request refused.
     */
    public LicenseRequestResult renewClient() {
        try {
            // If LicenseManager cannot start, the fresh LicenseRequestResult returned instead
            // reads as DISCONNECTED with result FAIL, as LicenseTest checks.
            return LicenseManager.getInstance().renewClient();
        } catch (ScannerInitExceptionWrapper | ScannerEngineVersionExceptionWrapper e) {
            logger.error("failed to renew client, reason: " + e.getMessage());
            return new LicenseRequestResult();
        }
    }

    public boolean expireClient() {
        try {
            // false covers both a manager that cannot start and a refused expiry, so the caller
            // cannot tell the two apart.
            return LicenseManager.getInstance().expireClient();
        } catch (ScannerInitExceptionWrapper | ScannerEngineVersionExceptionWrapper e) {
            logger.error("failed to expire client, reason: " + e.getMessage());
            return false;
        }
    }

    /**
     * Gives find one way to read a code and a name from any of the four enums below.
     */
    public interface ScannerEnumMapper {
        String getTypeName();

        int getValue();
    }

    /**
     * The constant with the value, else the fallback; with no fallback an unknown value throws
     * IllegalArgumentException.
     */
    private static <E extends ScannerEnumMapper> E find(E[] values, int value, E fallback) {
        // A linear scan where the first match wins. Within each enum the values are distinct, so
        // at most one constant can match.
        for (E e : values) {
            if (e.getValue() == value)
                return e;
        }
        if (fallback == null)
            throw new IllegalArgumentException(String.format("%d is not supported type.", value));
        return fallback;
    }

    public enum ScannerType implements ScannerEnumMapper {
        UNKNOWN(0),
        CREDIT(1),
        ID_AUTO(2),
        ID_ALIEN(3),
        ID_ALIEN_BACK(4),
        PASSPORT(5),
        GIRO(6),
        HEALTH_INSURANCE(7),
        CERTIFICATE_OF_INCOME(8),
        BARCODE(9);

        private final int value;

        ScannerType(int value) {
            this.value = value;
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
         * A value with no type gives UNKNOWN.
         */
        public static ScannerType valueOf(int value) {
            return find(values(), value, UNKNOWN);
        }
    }

    public enum ScannerFrameType implements ScannerEnumMapper {
        SINGLE(0),
        MULTIPLE(1);

        private final int value;

        ScannerFrameType(int value) {
            this.value = value;
        }

        @Override
        public String getTypeName() {
            return name();
        }

        @Override
        public int getValue() {
            return value;
        }

        public static ScannerFrameType valueOf(int value) {
            // With no fallback, valueOf(2) throws IllegalArgumentException with the message "2 is
            // not supported type.".
            return find(values(), value, null);
        }
    }

    /**
     * 3 is a resident card and 4 an overseas (alien) card, as OcrEngine remaps the engine's idType.
     */
    public enum IDCardType implements ScannerEnumMapper {
        /**
         * UNKNOWN is -1, not 0, so valueOf(0) reaches UNKNOWN only through the fallback.
         */
        UNKNOWN(-1),
        DRIVER_LICENSE(1),
        PASSPORT(2),
        RESIDENT_REGISTRATION(3),
        ALIEN_REGISTRATION(4);

        private final int value;

        IDCardType(int value) {
            this.value = value;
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
         * A value with no card type gives UNKNOWN.
         */
        public static IDCardType valueOf(int value) {
            return find(values(), value, UNKNOWN);
        }
    }

    public enum ScannerResultCode implements ScannerEnumMapper {
        /**
         * SUCCESS and ABORTED are the only values that are not negative. ERR_UNKNOWN is both a
         * real code (-100) and the fallback, so valueOf(-100) and valueOf(-50) both give it.
         */
        SUCCESS(0),
        ABORTED(1),
        ERR_INIT_SCANNER(-1),
        ERR_EMPTY_BUFFER(-2),
        ERR_CANNOT_READ_IMAGE(-3),
        ERR_CONV_NV21(-4),
        ERR_CANNOT_FIND_CARD(-5),
        ERR_CANNOT_CROP_CARD(-6),
        ERR_CANNOT_RECOG_CARD(-7),
        ERR_EMPTY_IMAGE_LIST(-8),
        ERR_INIT_FAIL_TESSDATA(-9),
        ERR_TIMEOUT(-10),
        ERR_OUT_OF_MEMORY(-11),
        ERR_TOO_SMALL_IMAGE_TO_SUPPORT(-12),
        ERR_WRONG_INPUT_FORMAT(-13),
        ERR_MINIMUM_ENGINE_VERSION(-94),
        ERR_UNAUTHORIZED_APPLICATION(-95),
        ERR_UNAUTHORIZED_DEVICE(-96),
        ERR_CLIENT_ALREADY_IN_USE(-97),
        ERR_EXCEED_LICENSE_MAX_USAGE(-98),
        ERR_EXPIRED_LICENSE(-99),
        ERR_UNKNOWN(-100);

        private final int value;

        ScannerResultCode(int value) {
            this.value = value;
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
         * A value with no code gives ERR_UNKNOWN.
         */
        public static ScannerResultCode valueOf(int value) {
            return find(values(), value, ERR_UNKNOWN);
        }
    }
}
