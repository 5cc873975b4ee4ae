/*
 * Tests CardScanner and EngineUtil using pictures drawn by Pictures and the engine data under
 * Pictures.DATA. The libraries are loaded once before all tests. Helpers build options for one
 * scanner type, run a one-frame scanList that must succeed, or preprocess a drawn picture of a
 * given size. The tests cover fields read for each type, the threaded path reading only its first
 * frame and reporting ABORTED when interrupted, preprocess sizes and error codes, EngineUtil
 * rules, and padding of issued dates.
 */
package com.norsania.mi.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsania.mi.Pictures;
import com.norsania.mi.concurrency.EdgeBaseScanTask;
import com.norsania.mi.concurrency.data.ScanTaskResult;
import com.norsania.mi.data.InputDataWrapper;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.BarcodeScanResult;
import com.norsania.mi.data.result.CertificateOfIncomeResult;
import com.norsania.mi.data.result.CommonIDScanResult;
import com.norsania.mi.data.result.CreditCardScanResult;
import com.norsania.mi.data.result.HealthInsuranceResult;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.engine.ScannerWrapper.ScannerFrameType;
import com.norsania.mi.engine.ScannerWrapper.ScannerResultCode;
import com.norsania.mi.engine.ScannerWrapper.ScannerType;
import com.norsania.mi.engine.util.EngineUtil;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardScannerTest {

    @BeforeAll
    static void loadEngine() throws Exception {
        // A load failure fails setup here, before any test runs.
        CardScanner.loadLibraries();
    }

    /**
     * Only the scanner type is set; every other option keeps its default.
     */
    static EngineScanOptions options(ScannerType type) {
        EngineScanOptions options = new EngineScanOptions();
        options.scannerType = type;
        return options;
    }

    static ScanResultWrapper scan(ScannerType type, String mimeType, byte[] picture) throws Exception {
        // scanList takes an ArrayList, and List.of does not return one, so the frame list is
        // copied into a new ArrayList.
        ScanResultWrapper result = CardScanner.scanList("engine", new ArrayList<>(List.of(new InputDataWrapper("picture", mimeType, picture))),
                options(type), Pictures.DATA, ScanResultWrapper.class);
        // The type name serves as the assertion message, so a failure names the scanner type that
        // did not succeed.
        assertEquals(ScannerResultCode.SUCCESS, result.getResultCode(), type.name());
        return result;
    }

    @Test
    void scansTheEngineLevelTypes() throws Exception {
        CreditCardScanResult credit = (CreditCardScanResult) scan(ScannerType.CREDIT, CardScanner.MIMETYPE_JPEG,
                Pictures.card("HONG GILDONG", "1234 5678 9012 3456", "12/29")).getScanDetail();
        // The card number is printed with spaces and comes back with none: "1234 5678 9012 3456"
        // becomes "1234567890123456".
        assertEquals("1234567890123456", credit.getCardnumber());
        assertEquals("12/29", credit.getExpiry());
        assertEquals("HONG GILDONG", credit.getHoldername());

        HealthInsuranceResult health = (HealthInsuranceResult) scan(ScannerType.HEALTH_INSURANCE, CardScanner.MIMETYPE_JPEG,
                Pictures.card("HONG GILDONG", "900101-1234568", "2020.03.15")).getScanDetail();
        assertEquals("HONG GILDONG", health.getName());
        assertEquals("900101-1234568", health.getResidentRegistrationNumber());
        assertEquals("2020.03.15", health.getDateOfIssue());

        CertificateOfIncomeResult income = (CertificateOfIncomeResult) scan(ScannerType.CERTIFICATE_OF_INCOME, CardScanner.MIMETYPE_JPEG,
                Pictures.card("HONG GILDONG", "900101-1234568", "123-45-67890", "234-56-78901")).getScanDetail();
        assertEquals("900101-1234568", income.getResidentRegistrationNumber());
        // Two business registration lines come back as a two-element array in printed order.
        assertArrayEquals(new String[] {"123-45-67890", "234-56-78901"}, income.getBusinessRegistrationNumber());

        // The picture is declared as PNG because Pictures.qr encodes PNG.
        BarcodeScanResult barcode = (BarcodeScanResult) scan(ScannerType.BARCODE, CardScanner.MIMETYPE_PNG, Pictures.qr("HELLO QR 123")).getScanDetail();
        assertEquals("HELLO QR 123", barcode.getBarcodeString());
    }

    @Test
    void threadedScanReadsTheFirstFrameOnly() throws Exception {
        ArrayList<InputDataWrapper> frames = new ArrayList<>(List.of(
                new InputDataWrapper("first", CardScanner.MIMETYPE_JPEG, Pictures.card("HONG GILDONG", "900101-1234568")),
                new InputDataWrapper("second", CardScanner.MIMETYPE_JPEG, Pictures.card("LEE YOUNGHEE", "850505-2345678"))));
        ScanResultWrapper result = CardScanner.scanThread("thread", frames, options(ScannerType.ID_AUTO), Pictures.DATA, ScanResultWrapper.class);

        assertEquals(ScannerResultCode.SUCCESS, result.getResultCode());
        assertEquals("HONG GILDONG", ((CommonIDScanResult) result.getScanDetail()).getName());
        // Of the four success flags only the first is true, and the name read belongs to the first
        // card, so the second frame is never scanned.
        assertArrayEquals(new boolean[] {true, false, false, false}, result.getSuccessTask());
    }

    @Test
    void threadedScanReportsWhatStopsIt() throws Exception {
        ArrayList<InputDataWrapper> frames = new ArrayList<>(List.of(new InputDataWrapper("card", CardScanner.MIMETYPE_JPEG, Pictures.card("HONG GILDONG", "900101-1234568"))));
        // A null options object is reported as ERR_INIT_SCANNER in the result instead of being
        // thrown.
        assertEquals(ScannerResultCode.ERR_INIT_SCANNER, CardScanner.scanThread("thread", frames, null, Pictures.DATA, ScanResultWrapper.class).getResultCode());

        // An interrupted task, as a timed-out scan leaves it, reports ABORTED on each of its paths.
        for (int path = 0; path < 3; path++) {
            EngineScanOptions options = options(ScannerType.ID_AUTO);
            // The three paths are: path 0 with onlySsa on and doOCR on, path 1 with onlySsa off
            // and doOCR on, and path 2 with both off.
            options.onlySsa = path == 0;
            options.doOCR = path != 2;
            PreprocessedData data = CardScanner.preprocess("thread", options, frames.get(0), true);
            // call() runs on this thread, so the task sees the interrupt flag set here.
            Thread.currentThread().interrupt();
            try {
                ScanTaskResult result = new EdgeBaseScanTask(0, "thread", data, options, Pictures.DATA, ScanResultWrapper.class).call();
                assertEquals(ScannerResultCode.ABORTED, result.getScanResult().getResultCode(), "path " + path);
            } finally {
                // Clears the flag whether or not call() consumed it, so later iterations and tests
                // start uninterrupted.
                Thread.interrupted();
            }
        }
    }

    static PreprocessedData preprocess(ScannerType type, ScannerFrameType frameType, String mimeType, int width, int height) throws Exception {
        EngineScanOptions options = options(type);
        options.frameType = frameType;
        // The drawn card takes three quarters of each side of the picture, with 20-point text.
        byte[] picture = Pictures.jpeg(Pictures.picture(width, height, width * 3 / 4, height * 3 / 4, 20));
        return CardScanner.preprocess("pre", options, new InputDataWrapper("picture", mimeType, picture), true);
    }

    @Test
    void preprocessCapsTheLongSideAndEvensTheSize() throws Exception {
        // A 4000x3000 picture has its long side capped to 1920, a scale of 0.48, so the height
        // becomes 3000*0.48 = 1440. The original width is still reported as 4000.
        PreprocessedData large = preprocess(ScannerType.ID_AUTO, ScannerFrameType.SINGLE, CardScanner.MIMETYPE_JPEG, 4000, 3000);
        assertEquals(1920, large.getWidth());
        assertEquals(1440, large.getHeight());
        assertEquals(4000, large.getOriginalInputWidth());

        // A 1500x2500 portrait has its long side capped to 1920, a scale of 0.768, so the width
        // becomes 1500*0.768 = 1152.
        PreprocessedData portrait = preprocess(ScannerType.PASSPORT, ScannerFrameType.SINGLE, CardScanner.MIMETYPE_JPEG, 1500, 2500);
        assertEquals(1152, portrait.getWidth());
        assertEquals(1920, portrait.getHeight());

        // GIRO is not capped, so 2501x1201 keeps its size and only rounds each odd side up by one,
        // to 2502x1202.
        PreprocessedData giro = preprocess(ScannerType.GIRO, ScannerFrameType.SINGLE, CardScanner.MIMETYPE_JPEG, 2501, 1201);
        assertEquals(2502, giro.getWidth(), "only the ID types are capped; odd sides round up");
        assertEquals(1202, giro.getHeight());

        // A 1600x1200 picture with MULTIPLE frames comes out as 960x604, with 16 corner entries.
        PreprocessedData multiple = preprocess(ScannerType.ID_AUTO, ScannerFrameType.MULTIPLE, CardScanner.MIMETYPE_JPEG, 1600, 1200);
        assertEquals(960, multiple.getWidth());
        assertEquals(604, multiple.getHeight());
        assertEquals(ScannerResultCode.SUCCESS, multiple.getResultCode());
        assertEquals(16, multiple.getCornerList().size(), "fifteen candidate slots and the whole frame");

        // An unsupported MIME type and the UNKNOWN scanner type both give ERR_WRONG_INPUT_FORMAT.
        assertEquals(ScannerResultCode.ERR_WRONG_INPUT_FORMAT, preprocess(ScannerType.ID_AUTO, ScannerFrameType.SINGLE, "image/gif", 100, 100).getResultCode());
        assertEquals(ScannerResultCode.ERR_WRONG_INPUT_FORMAT, preprocess(ScannerType.UNKNOWN, ScannerFrameType.SINGLE, CardScanner.MIMETYPE_JPEG, 100, 100).getResultCode());
        BufferedImage blank = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // An all-black 640x480 picture decodes but yields no card.
        assertEquals(ScannerResultCode.ERR_CANNOT_FIND_CARD, CardScanner.preprocess("pre", options(ScannerType.ID_AUTO),
                new InputDataWrapper("blank", CardScanner.MIMETYPE_JPEG, Pictures.jpeg(blank)), true).getResultCode());
        // JPEG bytes declared as PNG cannot be read, so the declared type has to match the bytes.
        assertEquals(ScannerResultCode.ERR_CANNOT_READ_IMAGE, CardScanner.preprocess("pre", options(ScannerType.ID_AUTO),
                new InputDataWrapper("png", CardScanner.MIMETYPE_PNG, Pictures.jpeg(blank)), true).getResultCode());
    }

    @Test
    void engineUtilRules() {
        // For a 1920x1080 preview, a third argument of 0 gives 106,3,1707,1073. A third argument
        // of 1 gives the same rectangle as OcrConfig's defaults.
        OcrConfig config = EngineUtil.setGuideLine(new OcrConfig(), 1920, 1080, 0);
        assertArrayEquals(new int[] {106, 3, 1707, 1073}, new int[] {config.guide_x, config.guide_y, config.guide_w, config.guide_h});
        config = EngineUtil.setGuideLine(new OcrConfig(), 1920, 1080, 1);
        assertArrayEquals(new int[] {658, 60, 604, 960}, new int[] {config.guide_x, config.guide_y, config.guide_w, config.guide_h});

        // Sixteen digits are grouped 4-4-4-4 and fifteen digits 4-6-5. Any other length is
        // returned unchanged, and null stays null.
        assertEquals("1234-5678-9012-3456", EngineUtil.formattingCreditCardNumber("1234567890123456"));
        assertEquals("1234-567890-12345", EngineUtil.formattingCreditCardNumber("123456789012345"));
        assertEquals("12345", EngineUtil.formattingCreditCardNumber("12345"));
        assertNull(EngineUtil.formattingCreditCardNumber(null));

        // 3x3 gives 17, more than the 13 that 3*3*3/2 would give, so odd sides are not simply
        // scaled by 3/2. An even 960x604 matches w*h*3/2 exactly, and a negative side gives 0.
        assertEquals(17, EngineUtil.getNV21BufferSize(3, 3));
        assertEquals(960 * 604 * 3 / 2, EngineUtil.getNV21BufferSize(960, 604));
        assertEquals(0, EngineUtil.getNV21BufferSize(-1, 5));
    }

    @Test
    void issuedDatesArePadded() {
        CommonIDScanResult result = new CommonIDScanResult();
        // A one-digit month or day is padded to two digits, and a doubled dot is collapsed. An
        // out-of-range date such as 13/40 is kept as given. Surrounding spaces are trimmed while
        // dashes stay, and text that is not numeric passes through unchanged.
        String[][] cases = {{"2019.3.7", "2019.03.07"}, {"2019..3.7", "2019.03.07"}, {"2019.13.40", "2019.13.40"},
                {" 2019-03-07 ", "2019-03-07"}, {"a.b.c", "a.b.c"}};
        for (String[] c : cases) {
            result.setIssuedDate(c[0]);
            assertEquals(c[1], result.getIssuedDate(), c[0]);
        }
        // Setting null stores null rather than an empty string.
        result.setIssuedDate(null);
        assertNull(result.getIssuedDate());
    }
}
