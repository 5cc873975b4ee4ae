package com.norsania.mi.lib.util;

import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;
import com.norsania.mi.lib.data.result.NorsaniaOcrScanResult;
import com.norsania.mi.lib.exception.ScannerRuntimeException;
import com.norsania.mi.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for storing and utilizing the scanning result.
 */
public class ResultSaver {
    private static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");

    public enum ImageType {PORTRAIT, MARKED_CARD, UNMARKED_CARD, MARKED_FRAME, UNMARKED_FRAME, ORG_FRAME}
    public enum ImageFormat {JPG, PNG}

    /**
     * These getters return encoded image bytes. They return null when the result is null, when the
     * scanner type has no ID images, or when that image is absent.
     */
    public static byte[] getPortraitBuf(NorsaniaOcrScanResult result, ImageFormat format) {
        return ScanResultUtil.getPortraitBuf(result, format);
    }

    public static byte[] getMarkedBuf(NorsaniaOcrScanResult result, ImageFormat format) {
        return ScanResultUtil.getMarkedBuf(result, format);
    }

    public static byte[] getUnmarkedBuf(NorsaniaOcrScanResult result, ImageFormat format) {
        return ScanResultUtil.getUnmarkedBuf(result, format);
    }

    public static byte[] getMarkedFrameBuf(NorsaniaOcrScanResult result, ImageFormat format) {
        return ScanResultUtil.getMarkedFrameBuf(result, format);
    }

    public static byte[] getUnmarkedFrameBuf(NorsaniaOcrScanResult result, ImageFormat format) {
        return ScanResultUtil.getUnmarkedFrameBuf(result, format);
    }

    public static String getResultJson(NorsaniaOcrScanResult result) {
        String retErrJSON = "";
        if(result == null) {
            logger.error("failed to save scan result : empty NorsaniaOcrScanResult object.");
            String codeVal = "e007";
            String msgStr = "There is no data for the scanResult";
            // The error JSON is built by hand and msgStr is not escaped, so it must not contain
            // quotes or backslashes. The detail value keeps a leading and trailing space.
            retErrJSON = "{\"error\": {\"code\": \"" + codeVal + "\", \"detail\": \" "+ msgStr +" \"}}";
            return retErrJSON;
        }
        retErrJSON = Util.getJSONPrettyString(result);
        // A null from the serializer becomes an e008 error object, so this method never returns
        // null.
        if(retErrJSON == null) {
            String codeVal = "e008";
            String msgStr = "Can't Converter to JSON";
            retErrJSON = "{\"error\": {\"code\": \"" + codeVal + "\", \"detail\": \" "+ msgStr +" \"}}";
        }
        return retErrJSON;
    }

    /**
     * Save the scanning result in the given directory.
     * join the media and json elements and store them in the user-declared directory.
     * @param result {NorsaniaOcrScanResult} - the scanning result data.
     * @param dirPath {String} - the user-desired directory path.
     * @param keyword {String} - keyword, the initial part of the saving directory.
     * @param saveImage {boolean} - Flag to save the result images.
     * @param saveJSON {boolean} - Flag to save JSON file.
     * @throws IOException Fail to save a result file
     * @throws ScannerRuntimeException Fail to save a result file
     */
    public static void save(NorsaniaOcrScanResult result, String dirPath, String keyword, boolean saveImage, boolean saveJSON) throws IOException, ScannerRuntimeException {
        // Creates a keyword-and-timestamp folder under dirPath and writes the images and
        // request.json into it.
        ScanResultUtil.save(result, dirPath, keyword, saveImage, saveJSON);
    }

    /**
     * To store a byte array buffer along with a user-defined filename.
     * @param buffer {byte[]}
     * @param saveDir {Path} - save directory
     * @param fileNamePrefix {String} - a save file name
     * @param imgType {ImageFormat} - it specifies the format of the image
     * @return {String} the saved file path, or null on failure
     * @throws IOException Fail to write the file
     * @throws ScannerRuntimeException Fail to write the file
     */
    public static String saveBuffer(byte[] buffer, Path saveDir, String fileNamePrefix, ImageFormat imgType) throws IOException, ScannerRuntimeException {
        // The directory is created before the name and buffer checks, so a call that fails those
        // checks can still leave a new, empty directory.
        File dirFile = saveDir.toFile();
        String dirPath = saveDir.toAbsolutePath().toString();
        if(!dirFile.isDirectory()) {
            logger.info("directory is not exists: " + dirPath + ", create directory");
            if (!dirFile.mkdirs()) {
                logger.error("failed to save buffer to file: failed to create directory: " + dirPath);
                return null;
            }
        }

        if(fileNamePrefix == null || "".equals(fileNamePrefix)) {
            logger.error("failed to save buffer to file: No file name was declared");
            return null;
        }

        String ext = imgType == ImageFormat.PNG ? ".png" : ".jpg";
        // For example, prefix "photo" with PNG gives dirPath/photo.png. Any format other than PNG
        // gets ".jpg".
        Path savePath = Paths.get(dirPath, fileNamePrefix + ext).toAbsolutePath().normalize();

        // The empty-buffer check runs after the path is built so the log can name the intended
        // file.
        if(buffer == null || buffer.length == 0) {
            logger.error("failed to save buffer to file: empty buffer, path: " + savePath.toString());
            return null;
        }

        try{
            Util.writeBufferToFile(buffer, savePath);
        } catch (ScannerRuntimeExceptionWrapper e) {
            // Rewraps the engine exception as the library type so callers only catch library
            // exceptions. Only the message is carried over; the original cause is not attached.
            throw new ScannerRuntimeException(e.getMessage());
        }

        return savePath.toString();
    }

    /**
     * Save the scanning result information as a json file.
     * @param result {NorsaniaOcrScanResult} -  scan result object
     * @param saveDirPath {Path} - a path to save the json file
     */
    public static void saveScanResultToJson(NorsaniaOcrScanResult result, Path saveDirPath) {
        if(saveDirPath == null) {
            // A null directory falls back to the process working directory.
            saveDirPath = Paths.get("").normalize().toAbsolutePath();
        }

        // The file name is fixed, so repeated calls with the same directory overwrite info.json.
        Path jsonPath = saveDirPath.resolve("info.json");

        if(!ScanResultUtil.saveResultJSON(result, jsonPath, true)) {
            // A failure is only logged; callers get no return value or exception.
            logger.error("Failed to save json, json path: " + jsonPath);
        }
    }

    /**
     * Save a Text based scanning result to a specified file.
     * @param resultText {String}
     * @param fileName {String} - a file name to save
     * @param saveDirPath {Path} - a path to save the file
     */
    public static void saveTextToFile(String resultText, String fileName, Path saveDirPath) {
        if(fileName == null || "".equals(fileName))
            fileName = "result.txt";

        boolean isDirExists = false;
        // saveDirPath must not be null, because toFile is called on it directly.
        File pf = saveDirPath.toFile();
        if(pf != null && !pf.isDirectory())
            isDirExists = pf.mkdirs();
        else
            isDirExists = true;

        if(isDirExists) {
            Path filePath = saveDirPath.resolve(fileName);
            File f = filePath.toFile();
            if(f != null) {
                // FileWriter uses the platform default charset and truncates an existing file of
                // the same name.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
                    bw.write(resultText);
                } catch (IOException e) {
                    // Write errors are logged and swallowed, so the caller cannot tell whether the
                    // file was written.
                    logger.error("failed to save recognized result to text file, reason: ", e);
                }
            }
        } else {
            logger.error("failed to save recognized result to text file, reason: failed to create directory: " + saveDirPath.normalize().toAbsolutePath().toString());
        }
    }

    /**
     *  Builds a json string describing the given exception.
     * @param e An exception
     * @return json string
     */
    public static <E extends Exception> String getScanResultStringIfExceptionOccur(E e) {
        // getMessage may be null. HashMap and TreeMap both accept a null value.
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("type", e.getClass().getName());
        resultMap.put("message", e.getMessage());

        SortedMap<String, String> sortedMap = new TreeMap<String, String>();
        // Copying into a TreeMap fixes the key order, so "message" always comes before "type" in
        // the output.
        sortedMap.putAll(resultMap);

        return Util.getJSONPrettyString(sortedMap);
    }
}
