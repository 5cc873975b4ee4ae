/*
 * Checks how a finished ID-card scan is turned into JSON, image files and encoded buffers, and how
 * the number and saved images are encrypted when key files exist. Each of the two main tests first
 * scans a generated card with default options, then passes that one result through the ResultSaver
 * and ScanResultUtil calls it checks. The encryption test reads key files from a relative "key"
 * directory, so it creates them and removes them in a finally block. The last test feeds in null
 * and an exception and checks the error JSON, null returns and false returned for them.
 */
package com.norsania.mi.lib.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsania.mi.Pictures;
import com.norsania.mi.lib.data.result.NorsaniaOcrScanResult;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner;
import com.norsania.mi.lib.engine.ScanOptions;
import com.norsania.mi.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultSaverTest {

    /**
     * Decodes an encoded buffer so its dimensions can be checked.
     */
    static BufferedImage read(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Returns the decoded image's size as "widthxheight", for example "960x604", so the sizes can
     * be compared as strings.
     */
    static String size(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    void savesAndEncodesACompleteResult(@TempDir Path dir) throws Exception {
        NorsaniaOcrScanResult result = NorsaniaOcrScanner.scanIDCard("save", new ScanOptions(),
                new ArrayList<>(List.of(Pictures.card("HONG GILDONG", "900101-1234568", "2020.03.15"))), Pictures.DATA);

        String json = ResultSaver.getResultJson(result);
        assertTrue(json.contains("\"result_code\" : \"SUCCESS\"") && json.contains("\"jumin\" : \"900101-1234568\""), json);

        // The folder that save creates under dir is not named here, so the test walks the tree to
        // the request.json it wrote and uses that file's parent.
        ResultSaver.save(result, dir.toString(), "card", true, true);
        Path saved;
        try (Stream<Path> files = Files.walk(dir)) {
            saved = files.filter(p -> p.endsWith("request.json")).findFirst().get().getParent();
        }
        try (Stream<Path> files = Files.list(saved)) {
            // Exactly these four files are expected, compared after sorting by name so the listing
            // order does not matter.
            assertEquals(List.of("marked_image.jpg", "photo.jpg", "request.json", "unmarked_image.jpg"),
                    files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        assertEquals("310x375", size(saved.resolve("photo.jpg").toFile()));
        assertEquals("960x604", size(saved.resolve("marked_image.jpg").toFile()));
        assertTrue(Files.readString(saved.resolve("request.json")).contains("HONG GILDONG"));

        Path frames = dir.resolve("frames");
        assertTrue(ScanResultUtil.saveMarkedFrame(result, ResultSaver.ImageFormat.PNG, frames.toString()));
        assertTrue(ScanResultUtil.saveUnmarkedFrame(result, ResultSaver.ImageFormat.JPG, frames.toString()));
        assertEquals("1300x1080", size(frames.resolve("marked_frame.png").toFile()));
        assertEquals("1300x1080", size(frames.resolve("unmarked_frame.jpg").toFile()));
        // Pixel (60, 100) of the frame lies off the card; masking with 0xFFFFFF drops alpha, so
        // only the red, green and blue values are compared with the background colour.
        int corner = ImageIO.read(frames.resolve("marked_frame.png").toFile()).getRGB(60, 100) & 0xFFFFFF;
        assertEquals(Pictures.BACKGROUND.getRGB() & 0xFFFFFF, corner, "the PNG keeps the picture's colours");

        byte[] png = ResultSaver.getUnmarkedBuf(result, ResultSaver.ImageFormat.PNG);
        assertEquals(960, read(png).getWidth());
        assertEquals(310, read(ResultSaver.getPortraitBuf(result, ResultSaver.ImageFormat.JPG)).getWidth());
        assertEquals(1300, read(ResultSaver.getUnmarkedFrameBuf(result, ResultSaver.ImageFormat.JPG)).getWidth());

        // saveBuffer returns the path it wrote, which is decoded again to check the 960 x 604
        // size.
        String path = ResultSaver.saveBuffer(png, dir.resolve("buffers"), "card", ResultSaver.ImageFormat.PNG);
        assertEquals("960x604", size(new File(path)));
        ResultSaver.saveScanResultToJson(result, dir);
        assertTrue(Files.readString(dir.resolve("info.json")).contains("900101-1234568"));
        // With null as the second argument the text is written to result.txt inside the given
        // directory.
        ResultSaver.saveTextToFile("some text", null, dir.resolve("text"));
        assertEquals("some text", Files.readString(dir.resolve("text").resolve("result.txt")));
    }

    /**
     * The key files live under a "key" directory relative to the working directory, not under the
     * temporary directory.
     */
    @Test
    void encryptsTheNumberWhereTheKeyFileExists(@TempDir Path dir) throws Exception {
        NorsaniaOcrScanResult result = NorsaniaOcrScanner.scanIDCard("encrypt", new ScanOptions(),
                new ArrayList<>(List.of(Pictures.card("HONG GILDONG", "900101-1234568"))), Pictures.DATA);
        result.encryptResult();
        assertEquals("900101-1234568", result.getId().getJumin(), "no key file, no encryption");

        byte[] png = ResultSaver.getUnmarkedBuf(result, ResultSaver.ImageFormat.PNG);
        String aesKey = "0123456789abcdef0123456789abcdef";
        Path keyFile = Paths.get("key", "result_key.key");
        Path imageKeyFile = Paths.get("key", "image_key.key");
        Files.createDirectories(keyFile.getParent());
        try {
            // Two copies of the 32-character key make 64 characters; the number must stay
            // unchanged with this key.
            Files.writeString(keyFile, aesKey + aesKey);
            result.encryptResult();
            assertEquals("900101-1234568", result.getId().getJumin(), "a key AES cannot take leaves the number as it was");
            Files.writeString(imageKeyFile, aesKey);
            // With the image key present, saveBuffer writes an encrypted copy at the returned path
            // plus ".encrypt", and decrypting it with the same 32-byte key must give back the
            // original PNG bytes.
            String path = ResultSaver.saveBuffer(png, dir, "card", ResultSaver.ImageFormat.PNG);
            assertArrayEquals(png, Util.decrypt(aesKey.getBytes(), Files.readAllBytes(Paths.get(path + ".encrypt")), false), "a 32-byte key");

            // A 16-character key is the case that encrypts the number; the result is checked after
            // the key files are deleted.
            Files.writeString(keyFile, "0123456789abcdef");
            result.encryptResult();
        } finally {
            Files.deleteIfExists(keyFile);
            Files.deleteIfExists(imageKeyFile);
            Files.delete(keyFile.getParent());
        }
        assertNotEquals("900101-1234568", result.getId().getJumin());
        // The 14-character number fits one 16-byte AES block, and Base64 of 16 bytes takes 6
        // groups of 4 characters, padding included, so 24 characters.
        assertTrue(result.getId().getJumin().matches("[A-Za-z0-9+/=]{24}"), "base64 of one AES block");
    }

    @Test
    void reportsWhatItCannotSaveAsJson(@TempDir Path dir) throws Exception {
        // A null result gives a fixed error object; an exception becomes pretty-printed JSON with
        // its message and class name, with carriage returns removed so the check holds on any line
        // ending.
        assertEquals("{\"error\": {\"code\": \"e007\", \"detail\": \" There is no data for the scanResult \"}}", ResultSaver.getResultJson(null));
        assertEquals("{\n  \"message\" : \"bad input\",\n  \"type\" : \"java.lang.IllegalStateException\"\n}",
                ResultSaver.getScanResultStringIfExceptionOccur(new IllegalStateException("bad input")).replace("\r", ""));
        assertNull(ResultSaver.saveBuffer(null, dir, "empty", ResultSaver.ImageFormat.JPG));
        assertNull(ResultSaver.getPortraitBuf(null, ResultSaver.ImageFormat.JPG));
        assertFalse(ScanResultUtil.savePortraitImage(null, ResultSaver.ImageFormat.JPG, dir.toString()));
    }
}
