/*
 * Turns an OCR scan result into encoded image bytes and files on disk. The public byte getters and
 * save helpers each fix one image type and delegate to getResultImageBufferByType. That method
 * takes the ID sub-result from the result's field map, picks the raw RGBA buffer and its size, and
 * encodes it as JPG or PNG; saveResultImage writes those bytes under a per-type file name. save
 * combines these: it builds a per-call directory, writes three card images, then a JSON dump
 * through saveResultJSON. Most failures are logged and reported as null or false rather than
 * thrown.
 */
package com.norsania.mi.lib.util;

import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;
import com.norsania.mi.lib.data.result.NorsaniaOcrCommonIDScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrScanResult;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner;
import com.norsania.mi.lib.exception.ScannerRuntimeException;
import com.norsania.mi.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanResultUtil {
    private static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");

    public ScanResultUtil() {}

    /**
     * Images are written only when savePortIMG is set and the scanner type is one of three
     * image-capable types, and JSON only when saveJSON is set. result must be non-null when
     * savePortIMG is true, because its type is read before any null check. A failed write is
     * logged by its helper and does not stop the remaining writes.
     */
    public static void save(NorsaniaOcrScanResult result, String dirPath, String keyword, boolean savePortIMG, boolean saveJSON) throws IOException, ScannerRuntimeException {
        /* Save directory : dirPath/keyword_timestamp/scan_result */
        Date date = new Date();
        // The directory name joins keyword and Date.toString(), turns spaces into underscores and
        // strips colons and plus signs so the text works as one directory name. The stamp resolves
        // to whole seconds, so two saves with the same keyword in one second share a directory.
        String scan_time = keyword + "_" + date.toString();
        scan_time = scan_time.replace(' ','_').replace(":", "").replace("+", "");
        Path result_dir = Paths.get(dirPath, scan_time, "scan_result").normalize();

        // When mkdirs returns false the whole save stops before anything is written, but an
        // exception thrown by mkdirs is only logged and the save goes on.
        File file = new File(dirPath);
        if (!file.exists()) {
            try {
                if(!file.mkdirs()) {
                    logger.error("The save result job has been canceled.failed to create save directory : " + dirPath);
                    return;
                }
            } catch(Exception e) {
                logger.error("failed to create result root directory: " + dirPath, e);
            }
        }
        // The mkdirs result is ignored here; if the directory is still missing, saveResultImage
        // and saveResultJSON each try to create it again and report their own failure.
        file = result_dir.toFile();
        if(!file.exists()) {
            logger.info("make directory : " + result_dir.toString());
            try {
                file.mkdirs();
            } catch (Exception e) {
                logger.error("Failed to create directory : " + result_dir.toString(), e);
            }
        }

        // Portrait, marked card and unmarked card are saved as JPG in that order, and each boolean
        // result is ignored; this method writes no frame images.
        if(savePortIMG && (result.getScannerType() == NorsaniaOcrScanner.NorsaniaOcrScannerType.IDCARD_AUTO || result.getScannerType() == NorsaniaOcrScanner.NorsaniaOcrScannerType.ID_ALIEN_REGISTRATION || result.getScannerType() == NorsaniaOcrScanner.NorsaniaOcrScannerType.PASSPORT)) {
            savePortraitImage(result, ResultSaver.ImageFormat.JPG, result_dir.toString());
            saveMarkedImage(result, ResultSaver.ImageFormat.JPG, result_dir.toString());
            saveUnmarkedImage(result, ResultSaver.ImageFormat.JPG, result_dir.toString());
        }

        if(saveJSON) {
            // The JSON file is always named request.json and pretty-printed; a failed write is
            // logged, not thrown.
            Path jsonPath = Paths.get(result_dir.toString(), "request.json").normalize();

            if (!saveResultJSON(result, jsonPath, true)) {
                logger.error("Failed to save json, json path: " + jsonPath);
            }
        }
    }

    /**
     * Each getter below only fixes the image type. Each returns null instead of throwing when the
     * result, its ID part or the chosen buffer is missing, or when encoding fails.
     */
    public static byte[] getPortraitBuf(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat) {
        return getResultImageBufferByType(scanResult, ResultSaver.ImageType.PORTRAIT, imageFormat);
    }

    public static byte[] getMarkedBuf(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat) {
        return getResultImageBufferByType(scanResult, ResultSaver.ImageType.MARKED_CARD, imageFormat);
    }

    public static byte[] getUnmarkedBuf(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat) {
        return getResultImageBufferByType(scanResult, ResultSaver.ImageType.UNMARKED_CARD, imageFormat);
    }

    public static byte[] getMarkedFrameBuf(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat) {
        return getResultImageBufferByType(scanResult, ResultSaver.ImageType.MARKED_FRAME, imageFormat);
    }

    public static byte[] getUnmarkedFrameBuf(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat) {
        return getResultImageBufferByType(scanResult, ResultSaver.ImageType.UNMARKED_FRAME, imageFormat);
    }

    /**
     * Each saver below fixes the image type and returns false on any failure; the format also
     * picks the file extension.
     */
    public static boolean savePortraitImage(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat, String saveDir) throws IOException {
        return saveResultImage(scanResult, ResultSaver.ImageType.PORTRAIT, imageFormat, saveDir);
    }

    public static boolean saveMarkedImage(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat, String saveDir) throws IOException  {
        return saveResultImage(scanResult, ResultSaver.ImageType.MARKED_CARD, imageFormat, saveDir);
    }

    public static boolean saveUnmarkedImage(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat, String saveDir) throws IOException {
        return saveResultImage(scanResult, ResultSaver.ImageType.UNMARKED_CARD, imageFormat, saveDir);
    }

    public static boolean saveMarkedFrame(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat, String saveDir) throws IOException {
        return saveResultImage(scanResult, ResultSaver.ImageType.MARKED_FRAME, imageFormat, saveDir);
    }

    public static boolean saveUnmarkedFrame(NorsaniaOcrScanResult scanResult, ResultSaver.ImageFormat imageFormat, String saveDir) throws IOException {
        return saveResultImage(scanResult, ResultSaver.ImageType.UNMARKED_FRAME, imageFormat, saveDir);
    }

    /**
     * The steps are: check the result and scanner type, take the ID sub-result, choose buffer and
     * size by type, then encode. For example, MARKED_CARD on a PASSPORT result is sized
     * GUIDE_FHD_PASSPORT_WIDTH by RESULT_CARD_HEIGHT, while on IDCARD_AUTO it is RESULT_CARD_WIDTH
     * by RESULT_CARD_HEIGHT.
     */
    private static byte[] getResultImageBufferByType(NorsaniaOcrScanResult result, ResultSaver.ImageType type, ResultSaver.ImageFormat imageFormat) {
        byte[] retBuf = null;
        if(result == null) {
            logger.error("failed to save scan result : empty scan result object.");
            return null;
        }

        // Only IDCARD_AUTO, ID_ALIEN_REGISTRATION and PASSPORT carry ID images; any other type is
        // logged at info level and yields null.
        NorsaniaOcrScanner.NorsaniaOcrScannerType scannerType = result.getScannerType();
        if(scannerType != NorsaniaOcrScanner.NorsaniaOcrScannerType.IDCARD_AUTO && scannerType != NorsaniaOcrScanner.NorsaniaOcrScannerType.ID_ALIEN_REGISTRATION && scannerType != NorsaniaOcrScanner.NorsaniaOcrScannerType.PASSPORT) {
            logger.info("failed to get result image, unsupported scanner type: " + scannerType.name());
            return null;
        }

        Map<String, Object> map = null;
        try {
            // An IllegalAccessException while building the map becomes a null return.
            map = Util.getMapFromResult(result);
        } catch (IllegalAccessException e) {
            logger.error("Failed to get map from scan result.");
            return null;
        }
        if(map == null) {
            return null;
        }
        NorsaniaOcrCommonIDScanResult idsr = null;
        try {
            // If the "id" entry has another type, the cast throws and the catch treats that as no
            // ID result; a missing key simply gives null.
            idsr = (NorsaniaOcrCommonIDScanResult) map.get("id");
        } catch (Exception e) {
            /* No ID scan result */
            return null;
        }

        if(idsr == null) {
            return null;
        }

        int width = CardScanner.RESULT_CARD_WIDTH;
        int height = CardScanner.RESULT_CARD_HEIGHT;

        byte[] rgbaBuf = null;
        // ORG_FRAME has no case, so it falls to default and leaves rgbaBuf null, which makes the
        // method return null.
        switch (type) {
            case PORTRAIT:
                rgbaBuf = idsr.getPortrait();
                width = CardScanner.RESULT_PORTRAIT_WIDTH;
                height = CardScanner.RESULT_PORTRAIT_HEIGHT;
                break;
            case MARKED_CARD:
                rgbaBuf = idsr.getMarkedImage();
                // Only the width depends on PASSPORT; the height stays RESULT_CARD_HEIGHT for all
                // three scanner types.
                width = scannerType == NorsaniaOcrScanner.NorsaniaOcrScannerType.PASSPORT ? CardScanner.GUIDE_FHD_PASSPORT_WIDTH : CardScanner.RESULT_CARD_WIDTH;
                height = CardScanner.RESULT_CARD_HEIGHT;
                break;
            case UNMARKED_CARD:
                rgbaBuf = idsr.getUnmarkedImage();
                width = scannerType == NorsaniaOcrScanner.NorsaniaOcrScannerType.PASSPORT ? CardScanner.GUIDE_FHD_PASSPORT_WIDTH : CardScanner.RESULT_CARD_WIDTH;
                height = CardScanner.RESULT_CARD_HEIGHT;
                break;
            case MARKED_FRAME:
                rgbaBuf = idsr.getMarkedFrame();
                // Frame sizes are read from the ID result rather than from CardScanner constants.
                width = idsr.getFrameWidth();
                height = idsr.getFrameHeight();
                break;
            case UNMARKED_FRAME:
                rgbaBuf = idsr.getUnmarkedFrame();
                width = idsr.getFrameWidth();
                height = idsr.getFrameHeight();
                break;
            default: break;
        }

        if(rgbaBuf == null) {
            /* Have no image buffer */
            return null;
        }

        try {
            if (imageFormat == ResultSaver.ImageFormat.JPG) {
                // Both encodings read the buffer as RGBA.
                retBuf = Util.getBufferedJpgFromRGBA8888Buffer(width, height, CardScanner.RESULT_IMG_CHANNEL, rgbaBuf);
            }
            else if (imageFormat == ResultSaver.ImageFormat.PNG) {
                retBuf = Util.getBufferedPngFromRGBA8888Buffer(width, height, CardScanner.RESULT_IMG_CHANNEL, rgbaBuf);
            }
            else {
                // An unknown format leaves retBuf null, so the caller gets null.
                logger.error("Failed to save image file: unknown image format.");
            }
        } catch (ScannerInitExceptionWrapper | IOException e) {
            // Encoding failures are only logged. retBuf stays null, so callers see the same null
            // as for a missing buffer.
            logger.error("failed to save image file: empty buffer, type: " + type.name());
        } catch (ScannerEngineVersionExceptionWrapper e) {
            logger.error("failed to save image file: unavailable engine version");
        }

        return retBuf;
    }

    /**
     * Writes one encoded image as dirPath/name.ext. PORTRAIT with JPG gives photo.jpg, and
     * MARKED_CARD with PNG gives marked_image.png. Saving the same type and format twice into one
     * directory targets the same path.
     */
    private static boolean saveResultImage(NorsaniaOcrScanResult result, ResultSaver.ImageType type, ResultSaver.ImageFormat format, String dirPath) throws IOException {
        if(result == null) {
            logger.error("Failed to save scan result : empty scan result object.");
            return false;
        }

        NorsaniaOcrScanner.NorsaniaOcrScannerType scannerTypeWrapper = result.getScannerType();
        // The type check is repeated on the engine-side enum, reached through the library type's
        // value, and accepts ID_AUTO, ID_ALIEN and PASSPORT.
        ScannerWrapper.ScannerType scannerType = ScannerWrapper.ScannerType.valueOf(scannerTypeWrapper.getValue());
        if(scannerType != ScannerWrapper.ScannerType.ID_AUTO && scannerType != ScannerWrapper.ScannerType.ID_ALIEN && scannerType != ScannerWrapper.ScannerType.PASSPORT) {
            logger.info("failed to save result image, unsupported scanner type: " + scannerTypeWrapper.name());
            return false;
        }

        // Encoding runs before the directory checks, so a bad dirPath is found only after the
        // image is built; a null buffer stands for every failure inside
        // getResultImageBufferByType.
        byte[] resultBuffer = getResultImageBufferByType(result, type, format);

        if(resultBuffer == null) {
            logger.error("Failed to save image file: empty result buffer.");
            return false;
        }

        if(dirPath == null || dirPath.equals("")) {
            logger.error("Failed to save image file: empty directory path to save.");
            return false;
        }

        // If the path is not a directory, mkdirs is tried on the raw dirPath string, and a false
        // return fails the save.
        Path pp = Paths.get(dirPath).toAbsolutePath().normalize();
        if (!Files.isDirectory(pp)) {
            File pf = new File(dirPath);
            if(!pf.mkdirs()) {
                logger.error("Failed to save image file: cannot create save directory.");
                return false;
            }
        }

        // These are the dimensions written to the log below. The file base name follows the
        // image type, so each type keeps its own file in the directory.
        int width = CardScanner.RESULT_CARD_WIDTH;
        int height = CardScanner.RESULT_CARD_HEIGHT;
        // "save" is the fallback for a type with no case below; ORG_FRAME never gets this far
        // because its buffer is null.
        String filename = "save";

        switch (type) {
            case PORTRAIT:
                width = CardScanner.RESULT_PORTRAIT_WIDTH;
                height = CardScanner.RESULT_PORTRAIT_HEIGHT;
                filename = "photo";
                break;
            case MARKED_CARD:
                width = scannerType == ScannerWrapper.ScannerType.PASSPORT ? CardScanner.GUIDE_FHD_PASSPORT_WIDTH : CardScanner.RESULT_CARD_WIDTH;
                height = CardScanner.RESULT_CARD_HEIGHT;
                filename = "marked_image";
                break;
            case UNMARKED_CARD:
                width = scannerType == ScannerWrapper.ScannerType.PASSPORT ? CardScanner.GUIDE_FHD_PASSPORT_WIDTH : CardScanner.RESULT_CARD_WIDTH;
                height = CardScanner.RESULT_CARD_HEIGHT;
                filename = "unmarked_image";
                break;
            case MARKED_FRAME:
                width = result.getId().getFrameWidth(); // frame width
                height = result.getId().getFrameHeight(); // frame height
                filename = "marked_frame";
                break;
            case UNMARKED_FRAME:
                width = result.getId().getFrameWidth(); // frame width
                height = result.getId().getFrameHeight(); // frame height
                filename = "unmarked_frame";
                break;
            default: break;
        }

        try {
            if (format == ResultSaver.ImageFormat.JPG) {
                // The two branches differ only in extension and log text; the bytes are already
                // encoded in the requested format, so the extension matches the content.
                Path savePath = Paths.get(dirPath, filename + ".jpg").toAbsolutePath().normalize();
                logger.info(" --- save jpg file: " + savePath.toString() + " width " + Integer.toString(width) + " height " + Integer.toString(height));
                Util.writeBufferToFile(resultBuffer, savePath);
            } else if (format == ResultSaver.ImageFormat.PNG) {
                Path savePath = Paths.get(dirPath, filename + ".png").toAbsolutePath().normalize();
                logger.info(" --- save png file: " + savePath.toString() + " width " + Integer.toString(width) + " height " + Integer.toString(height));
                Util.writeBufferToFile(resultBuffer, savePath);
            }
            else {
                logger.error("Failed to save image file: unknown image format.");
                return false;
            }
        } catch (ScannerRuntimeExceptionWrapper e) {
            logger.error("failed to save image file: " + e.getMessage() + ", type: " + type.name());
            return false;
        }

        return true;
    }

    /**
     * Protected access lets package callers such as ResultSaver reach it. isPretty picks pretty or
     * compact serialization, and a null serialization returns false before the disk is touched.
     */
    protected static boolean saveResultJSON(NorsaniaOcrScanResult result, Path jsonPath, boolean isPretty) {
        if(result == null) {
            logger.error("failed to save scan result : empty NorsaniaOcrScanResult object.");
            return false;
        }

        if(jsonPath == null || "".equals(jsonPath.toString())) {
            logger.error("Failed to save json: json path is empty.");
            return false;
        }

        String retJSON = null;
        if(isPretty)
            retJSON = Util.getJSONPrettyString(result);
        else
            retJSON = Util.getJSONString(result);

        if(retJSON == null) {
            return false;
        }

        // jsonPath is expected to have a parent directory, which is created when missing.
        File jf = new File(jsonPath.toString());
        File jpf = jf.getParentFile();

        boolean existsDir = false;
        if(!jpf.isDirectory()) {
            existsDir = jpf.mkdirs();
        } else {
            existsDir = true;
        }

        // getCanonicalPath can throw IOException, which is why the directory check sits inside the
        // try.
        try {
            if(!existsDir){
                logger.error("Failed to save json: the directory is not exists. directory path : " + jpf.getCanonicalPath());
                return false;
            }

            logger.info("save json to this path : " + jsonPath.toString());

            // Closing the BufferedWriter also closes the OutputStreamWriter and fos. Text is
            // written as UTF-8, and any exception while opening or writing returns false.
            FileOutputStream fos = new FileOutputStream(jsonPath.toString());
            try (BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(fos, "UTF8"))) {
                bw.write(retJSON);
            }

        } catch (Exception e) {
            logger.error("Failed to save json: ", e);
            return false;
        }
        return true;
    }
}
