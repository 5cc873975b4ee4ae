/*
 * Runs the OCR scanner end to end on generated card, passport, bill and page pictures and checks
 * what comes back. The `scan` and `options` helpers build every ID-card request: the pictures are
 * passed as byte arrays with the `Pictures.DATA` data path, and the options change per test. One
 * resident card is scanned once before all tests, and its result is shared by the two tests that
 * read it. Other tests cover document regions, RGBA-to-JPEG encoding, the version string, the
 * licence calls, the error codes returned or thrown, and the enum lookups.
 */
package com.norsania.mi.lib.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsania.mi.Pictures;
import com.norsania.mi.engine.ScannerWrapper.IDCardType;
import com.norsania.mi.engine.ScannerWrapper.ScannerFrameType;
import com.norsania.mi.engine.ScannerWrapper.ScannerResultCode;
import com.norsania.mi.engine.ScannerWrapper.ScannerType;
import com.norsania.mi.lib.data.result.NorsaniaOcrCommonIDScanResult;
import com.norsania.mi.lib.data.result.NorsaniaOcrScanResult;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrResultType;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrScannerFrameType;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrScannerResultCode;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrScannerType;
import com.norsania.mi.lib.exception.ScannerInitException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NorsaniaOcrScannerTest {

    /**
     * These four strings are drawn onto the card picture and expected back field by field (name,
     * number, issue date, region), so a change here must be matched in
     * readsResidentRegistrationCard.
     */
    static final String[] RESIDENT_CARD = {"HONG GILDONG", "900101-1234568", "2020.03.15", "SEOUL JONGNO"};

    /**
     * Set once in scanResidentCard before any test runs; readsResidentRegistrationCard and the
     * analysis-info test only read it, so neither depends on the other's order.
     */
    static NorsaniaOcrScanResult resident;

    /**
     * Copies the varargs into a new resizable list; with no pictures the list is empty, which
     * reportsHarmlessMistakes uses to get ERR_EMPTY_IMAGE_LIST.
     */
    static NorsaniaOcrScanResult scan(ScanOptions options, byte[]... pictures) throws Exception {
        return NorsaniaOcrScanner.scanIDCard("test", options, new ArrayList<>(Arrays.asList(pictures)), Pictures.DATA);
    }

    /**
     * Only the scanner type is set; every other option keeps its ScanOptions default until a test
     * changes it.
     */
    static ScanOptions options(NorsaniaOcrScannerType type) {
        ScanOptions options = new ScanOptions();
        options.scannerType = type;
        return options;
    }

    /**
     * scanRegion is switched on so the region field is read; the exact analysis-info string
     * depends on these settings and on the picture's layout.
     */
    @BeforeAll
    static void scanResidentCard() throws Exception {
        ScanOptions options = options(NorsaniaOcrScannerType.IDCARD_AUTO);
        options.scanRegion = true;
        resident = scan(options, Pictures.card(RESIDENT_CARD));
    }

    @Test
    void readsResidentRegistrationCard() {
        assertEquals("SUCCESS", resident.getResultCode());
        assertEquals(NorsaniaOcrResultType.RESIDENT_REGISTRATION, resident.getResultScanType());
        NorsaniaOcrCommonIDScanResult id = resident.getId();
        assertEquals("HONG GILDONG", id.getName());
        assertEquals("900101-1234568", id.getJumin());
        assertEquals("2020.03.15", id.getIssuedDate());
        assertEquals("SEOUL JONGNO", id.getRegion());
        assertTrue(id.isValidation());
        assertNotNull(id.getResidentRegistration());
        // Buffers hold four bytes per pixel, so width times height times 4: the portrait is 310 x
        // 375 x 4 = 465000 bytes, the card image 960 x 604 x 4 = 2319360 and the frame 1300 x 1080
        // x 4 = 5616000.
        assertEquals(310 * 375 * 4, id.getPortrait().length);
        assertEquals(960 * 604 * 4, id.getMarkedImage().length);
        assertEquals(1300 * 1080 * 4, id.getUnmarkedFrame().length);
        assertFalse(Arrays.equals(id.getMarkedImage(), id.getUnmarkedImage()), "the number is blacked out");
        assertFalse(Arrays.equals(id.getMarkedFrame(), id.getUnmarkedFrame()), "the number is blacked out");
        // The rectangle must read as four comma-separated integers whose last two have no leading
        // zero and are at least 1, so a zero-width or zero-height box fails; the value itself is
        // the failure message.
        assertTrue(id.getRectIdNumber().matches("\\d+,\\d+,[1-9]\\d*,[1-9]\\d*"), id.getRectIdNumber());
        assertNotNull(resident.getAnalysisInfo());
    }

    /**
     * The expected corners run from (200, 222) to (1399, 976) inside a 1600 x 1200 input, so
     * moving or resizing the card in the generated picture changes this exact string.
     */
    @Test
    void analysisInfoListsSettingsRecognisedFieldsAndCorners() {
        // type 02, then license number, issue date, region, serial, type, face, colour, angle
        // limit; the resident fields name, jumin, date, region, validation, face, expatriate,
        // colour; the task flags, frame index, input size and the card's corners
        assertEquals("(0211100001, 0311111000, 1000, 0, 1600, 1200, (200.000,222.000,1399.000,222.000,1399.000,976.000,200.000,976.000))",
                resident.getAnalysisInfo());
    }

    /**
     * The serial and type options are turned on, otherwise those two fields are not read; the type
     * line "CLASS 1 ORDINARY" is expected back as "1 ORDINARY", without its first word.
     */
    @Test
    void readsDriverLicence() throws Exception {
        ScanOptions options = options(NorsaniaOcrScannerType.IDCARD_AUTO);
        options.scanLicenseSerial = true;
        options.scanLicenseType = true;
        NorsaniaOcrScanResult result = scan(options,
                Pictures.card("KIM CHULSOO", "11-22-333333-44", "900101-1234568", "2019.05.20", "CLASS 1 ORDINARY", "1A2B3C"));

        assertEquals("SUCCESS", result.getResultCode());
        assertEquals(NorsaniaOcrResultType.DRIVER_LICENSE, result.getResultScanType());
        assertEquals("KIM CHULSOO", result.getId().getName());
        assertEquals("11-22-333333-44", result.getId().getDriverLicense().getDriverNumber());
        assertEquals("1A2B3C", result.getId().getDriverLicense().getDriverSerial());
        assertEquals("1 ORDINARY", result.getId().getDriverLicense().getDriverType());
    }

    /**
     * Passport number, issue date and the two machine-readable lines; the asserted birthday
     * 900101, sex M and expiry 300101 are taken from the second machine-readable line, after the
     * number and nationality.
     */
    static final String[] PASSPORT_PAGE = {"M12345678", "2021.01.02", "P<KORHONG<<GILDONG<<<<<<<<<<<<<<<<<<<<<<<<<<",
            "M12345678<KOR9001011M3001012<<<<<<<<<<<<<<04"};

    @Test
    void readsPassport() throws Exception {
        // The same page must be classed as a passport whether the passport type is asked for or
        // chosen automatically; only the unmarked image width differs, 858 against 960, and the
        // type name labels whichever pass fails.
        for (NorsaniaOcrScannerType type : new NorsaniaOcrScannerType[] {NorsaniaOcrScannerType.PASSPORT, NorsaniaOcrScannerType.IDCARD_AUTO}) {
            NorsaniaOcrScanResult result = scan(options(type), Pictures.passport(PASSPORT_PAGE));

            assertEquals("SUCCESS", result.getResultCode(), type.name());
            assertEquals(NorsaniaOcrResultType.PASSPORT, result.getResultScanType());
            assertEquals("HONG GILDONG", result.getId().getName());
            assertEquals("M12345678", result.getId().getPassport().getPassportNumber());
            assertEquals("HONG", result.getId().getPassport().getSurName());
            assertEquals("GILDONG", result.getId().getPassport().getGivenName());
            assertEquals("KOR", result.getId().getPassport().getNationality());
            assertEquals("900101", result.getId().getPassport().getBirthday());
            assertEquals("M", result.getId().getPassport().getSex());
            assertEquals("300101", result.getId().getPassport().getExpiryDate());
            assertEquals(PASSPORT_PAGE[3], result.getId().getPassport().getMrz2());
            assertEquals((type == NorsaniaOcrScannerType.PASSPORT ? 858 : 960) * 604 * 4, result.getId().getUnmarkedImage().length);
        }
    }

    @Test
    void readsAlienRegistrationCardFront() throws Exception {
        NorsaniaOcrScanResult result = scan(options(NorsaniaOcrScannerType.ID_ALIEN_REGISTRATION),
                Pictures.card("JOHN SMITH", "900101-5234567", "2021.06.30"));

        assertEquals("SUCCESS", result.getResultCode());
        assertEquals(NorsaniaOcrResultType.ALIEN_REGISTRATION, result.getResultScanType());
        assertEquals("JOHN SMITH", result.getId().getName());
        assertEquals("900101-5234567", result.getId().getJumin());
        assertEquals("2021.06.30", result.getId().getIssuedDate());
    }

    /**
     * Each history line holds a permission date, an expiry date and a place; they are split into
     * three parallel arrays, with index 0 from the first line and index 1 from the second.
     */
    @Test
    void readsAlienRegistrationCardBack() throws Exception {
        NorsaniaOcrScanResult result = scan(options(NorsaniaOcrScannerType.ID_ALIEN_BACK),
                Pictures.card("AB12345678", "2020.01.02 2023.01.01 SEOUL", "2023.01.02 2026.01.01 BUSAN"));

        assertEquals("SUCCESS", result.getResultCode());
        assertEquals(NorsaniaOcrResultType.ALIEN_REGISTRATION, result.getResultScanType());
        assertEquals("AB12345678", result.getId().getAlienBack().getSerial());
        assertArrayEquals(new String[] {"2020.01.02", "2023.01.02"}, result.getId().getAlienBack().getPermissionDate());
        assertArrayEquals(new String[] {"2023.01.01", "2026.01.01"}, result.getId().getAlienBack().getExpiryDate());
        assertArrayEquals(new String[] {"SEOUL", "BUSAN"}, result.getId().getAlienBack().getConfirmation());
    }

    /**
     * The bill's number line "1234567 8765432109 45000 11" splits into giro number, customer
     * number, amount (read as the number 45000) and giro code.
     */
    @Test
    void readsGiroBill() throws Exception {
        byte[] bill = Pictures.card("WATER BILL", "1234567 8765432109 45000 11");
        NorsaniaOcrScanResult result = scan(options(NorsaniaOcrScannerType.GIRO), bill);

        assertEquals("SUCCESS", result.getResultCode());
        assertEquals(NorsaniaOcrResultType.GIRO, result.getResultScanType());
        assertEquals("1234567", result.getGiro().getGiroNum());
        assertEquals("8765432109", result.getGiro().getCustomerRegNum());
        assertEquals(45000, result.getGiro().getAmount());
        assertEquals("11", result.getGiro().getGiroCode());

        // With findEdge off, no card box is searched for, and the same bill must still give the
        // same giro number.
        ScanOptions noEdge = options(NorsaniaOcrScannerType.GIRO);
        noEdge.findEdge = false;
        assertEquals("1234567", scan(noEdge, bill).getGiro().getGiroNum(), "with no card box the whole bill is read");
    }

    /**
     * Three frames: a blank one, the resident card and a different card; the result must carry the
     * second card's name and a frame index above 0, so neither the blank frame nor the later card
     * is reported.
     */
    @Test
    void readsTheFirstOfSeveralFramesThatCompletes() throws Exception {
        ScanOptions options = options(NorsaniaOcrScannerType.IDCARD_AUTO);
        options.frameType = NorsaniaOcrScannerFrameType.MULTIPLE;
        NorsaniaOcrScanResult result = scan(options, Pictures.card(), Pictures.card(RESIDENT_CARD), Pictures.card("LEE YOUNGHEE", "850505-2345678"));

        assertEquals("SUCCESS", result.getResultCode());
        assertEquals("HONG GILDONG", result.getId().getName());
        assertTrue(result.getFrameIndex() > 0, "the blank first frame was scanned before");
    }

    /**
     * Three cases: an SSA-only scan that is complete but recognises no card and reads no name; an
     * OCR-off scan that still reads the number but leaves the issue date empty; and a blank card
     * with OCR off that ends complete with ERR_CANNOT_RECOG_CARD.
     */
    @Test
    void ssaOnlyAndOcrOffScansGiveCompleteResults() throws Exception {
        ScanOptions ssa = options(NorsaniaOcrScannerType.IDCARD_AUTO);
        ssa.onlySsa = true;
        NorsaniaOcrScanResult ssaResult = scan(ssa, Pictures.card(RESIDENT_CARD));
        assertTrue(ssaResult.isComplete());
        assertEquals("ERR_CANNOT_RECOG_CARD", ssaResult.getResultCode());
        assertEquals("", ssaResult.getId().getName(), "no text is read");

        ScanOptions ocrOff = options(NorsaniaOcrScannerType.IDCARD_AUTO);
        ocrOff.doOCR = false;
        NorsaniaOcrScanResult card = scan(ocrOff, Pictures.card(RESIDENT_CARD));
        assertEquals("SUCCESS", card.getResultCode());
        assertEquals("900101-1234568", card.getId().getJumin());
        assertEquals("", card.getId().getIssuedDate(), "the field options are off");

        NorsaniaOcrScanResult blank = scan(ocrOff, Pictures.card("WHITE CARD"));
        assertTrue(blank.isComplete(), "falls back to a whole-frame SSA scan");
        assertEquals("ERR_CANNOT_RECOG_CARD", blank.getResultCode());
    }

    /**
     * With null regions the whole page comes back as one string; with an array, each group of four
     * integers gives one string, in order, so eight integers give the two lines.
     */
    @Test
    void readsDocumentRegions() throws Exception {
        byte[] page = Pictures.card("FIRST LINE", "SECOND LINE");
        String[] whole = NorsaniaOcrScanner.scanDoc("doc", page, Pictures.DATA, "eng", null);
        assertEquals(1, whole.length);
        assertTrue(whole[0].contains("FIRST LINE") && whole[0].contains("SECOND LINE"), whole[0]);

        String[] regions = NorsaniaOcrScanner.scanDoc("doc", page, Pictures.DATA, "eng", new int[] {220, 222, 1000, 80, 220, 292, 1000, 80});
        // trim lets surrounding whitespace or line breaks in the region text pass.
        assertEquals("FIRST LINE", regions[0].trim());
        assertEquals("SECOND LINE", regions[1].trim());
    }

    /**
     * Builds a 64 x 32 RGBA buffer whose left half is red and right half blue, with green 0 and
     * alpha 255, and checks the decoded JPEG's size and colours.
     */
    @Test
    void encodesRgbaPixelsToJpeg() throws Exception {
        int width = 64, height = 32;
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            // i % width is the column, so columns 0 to 31 are red and 32 to 63 blue.
            boolean left = i % width < width / 2;
            rgba[4 * i] = (byte) (left ? 255 : 0);
            rgba[4 * i + 2] = (byte) (left ? 0 : 255);
            rgba[4 * i + 3] = (byte) 255;
        }
        byte[] jpeg = NorsaniaOcrScanner.getEncodedJpegBufferFromRGBA8888Buffer(rgba, width, height);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // getRGB packs the pixel as ARGB, so shifting by 16 and masking gives red and the low byte
        // gives blue; the 200 and 50 thresholds leave room for JPEG loss, and columns 8 and 56 lie
        // far from the colour edge at 32.
        assertTrue((image.getRGB(8, 16) >> 16 & 255) > 200 && (image.getRGB(8, 16) & 255) < 50, "red on the left");
        assertTrue((image.getRGB(56, 16) & 255) > 200 && (image.getRGB(56, 16) >> 16 & 255) < 50, "blue on the right");
        // Ten bytes are far fewer than the 64 x 32 x 4 = 8192 the size asks for, and the encoder
        // returns null.
        assertNull(NorsaniaOcrScanner.getEncodedJpegBufferFromRGBA8888Buffer(new byte[10], width, height));
    }

    @Test
    void reportsJavaAndEngineVersions() {
        // The whole string must match exactly, so any change to either reported version, or to the
        // release string, breaks this test.
        assertEquals("Java library version: v1.3.0, Native library version: v1.0.0, Release Date: 2022.09.28", NorsaniaOcrScanner.getVersionInfo());
    }

    @Test
    void refusesLicenceRenewalAndExpiry() {
        assertFalse(NorsaniaOcrScanner.renewClient());
        assertFalse(NorsaniaOcrScanner.expireClient());
    }

    /**
     * Runs the mistakes in order on one options object: no pictures, bytes that are not an image,
     * a data path that does not exist, a directory with no language data, an all-black 800 x 600
     * picture and a document scan with a missing data path.
     */
    @Test
    void reportsHarmlessMistakes(@TempDir Path dir) throws Exception {
        ScanOptions options = options(NorsaniaOcrScannerType.IDCARD_AUTO);
        byte[] card = Pictures.card(RESIDENT_CARD);

        assertEquals("ERR_EMPTY_IMAGE_LIST", scan(options).getResultCode());
        // Bytes that do not decode as a picture give the same code as an empty list.
        assertEquals("ERR_EMPTY_IMAGE_LIST", scan(options, "no picture".getBytes()).getResultCode());
        assertEquals("ERR_INIT_FAIL_TESSDATA", NorsaniaOcrScanner.scanIDCard("test", options, new ArrayList<>(List.of(card)), dir.resolve("none").toString()).getResultCode());
        assertEquals("ERR_INIT_FAIL_TESSDATA", NorsaniaOcrScanner.scanIDCard("test", options, new ArrayList<>(List.of(card)), dir.toString()).getResultCode());
        // A new TYPE_INT_RGB image starts with every pixel black, so there is no card edge to
        // find.
        assertEquals("ERR_CANNOT_FIND_CARD", scan(options, Pictures.jpeg(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB))).getResultCode());
        assertNull(NorsaniaOcrScanner.scanDoc("doc", card, dir.resolve("none").toString(), "eng", null));

        Files.createDirectories(dir.resolve("tessdata"));
        // From here, face finding is on and its data file does not exist; with the default frame
        // type the scan returns a result code, and after switching to MULTIPLE the same request
        // throws.
        options.findFace = true;
        options.faceDataPath = dir.resolve("missing.xml").toString();
        assertEquals("ERR_INIT_FAIL_TESSDATA", scan(options, card).getResultCode(), "the threaded scan reports it");
        options.frameType = NorsaniaOcrScannerFrameType.MULTIPLE;
        assertThrows(ScannerInitException.class, () -> scan(options, card), "the sequential scan throws it");
    }

    /**
     * Each library enum has a lookup by int value and one by engine enum; engine values with no
     * library counterpart, and unknown ints such as 99 and 7, throw IllegalArgumentException.
     */
    @Test
    void looksUpTheLibraryEnumsByValueAndByEngineEnum() {
        assertEquals(NorsaniaOcrScannerType.PASSPORT, NorsaniaOcrScannerType.valueOf(ScannerType.PASSPORT.getValue()));
        assertEquals(NorsaniaOcrScannerType.GIRO, NorsaniaOcrScannerType.valueOf(ScannerType.GIRO));
        assertThrows(IllegalArgumentException.class, () -> NorsaniaOcrScannerType.valueOf(ScannerType.CREDIT));

        assertEquals(NorsaniaOcrResultType.ALIEN_REGISTRATION, NorsaniaOcrResultType.valueOf(IDCardType.ALIEN_REGISTRATION));
        assertEquals(NorsaniaOcrResultType.UNKNOWN, NorsaniaOcrResultType.valueOf(IDCardType.UNKNOWN));
        assertEquals(NorsaniaOcrResultType.GIRO, NorsaniaOcrResultType.valueOf(5));
        assertThrows(IllegalArgumentException.class, () -> NorsaniaOcrResultType.valueOf(99));

        assertEquals(NorsaniaOcrScannerResultCode.ERR_EXPIRED_LICENSE, NorsaniaOcrScannerResultCode.valueOf(ScannerResultCode.ERR_EXPIRED_LICENSE));
        assertEquals(NorsaniaOcrScannerResultCode.ERR_TIMEOUT, NorsaniaOcrScannerResultCode.valueOf(ScannerResultCode.ERR_TIMEOUT.getValue()));
        assertThrows(IllegalArgumentException.class, () -> NorsaniaOcrScannerResultCode.valueOf(ScannerResultCode.ERR_WRONG_INPUT_FORMAT));

        assertEquals(NorsaniaOcrScannerFrameType.MULTIPLE, NorsaniaOcrScannerFrameType.valueOf(ScannerFrameType.MULTIPLE));
        assertThrows(IllegalArgumentException.class, () -> NorsaniaOcrScannerFrameType.valueOf(7));
    }
}
