/*
 * Command-line demo that reads picture files and prints what the library recognises. With "id",
 * the second and third arguments name the scanner type and frame type, and each later argument is
 * read as one frame. The frames go to scanIDCard, and the result is printed as JSON and saved
 * under OUT_DIR. With "doc", one picture is read with an optional language and optional
 * rectangles, and each returned text is printed on its own line. Any other arguments print the
 * usage line.
 */
import com.norsania.mi.lib.data.result.NorsaniaOcrScanResult;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner;
import com.norsania.mi.lib.engine.ScanOptions;
import com.norsania.mi.lib.util.ResultSaver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a card or a document with the library.
 *
 *   id TYPE FRAME_TYPE PICTURE...     TYPE as NorsaniaOcrScannerType, FRAME_TYPE SINGLE or MULTIPLE
 *   doc PICTURE [LANG] [x,y,w,h ...]
 */
public class Example {
    static final String DATA_PATH = "stubs/data";
    static final String OUT_DIR = "target/example";

    public static void main(String[] args) throws Exception {
        System.out.println(NorsaniaOcrScanner.getVersionInfo());
        // Four arguments are needed so that at least one picture follows TYPE and FRAME_TYPE.
        if (args.length >= 4 && args[0].equals("id")) {
            ScanOptions options = new ScanOptions();
            options.scannerType = NorsaniaOcrScanner.NorsaniaOcrScannerType.valueOf(args[1]);
            options.frameType = NorsaniaOcrScanner.NorsaniaOcrScannerFrameType.valueOf(args[2]);
            ArrayList<byte[]> pictures = new ArrayList<>();
            // Keeps every argument after the frame type, in order; for example, five arguments
            // give two frames.
            for (String picture : Arrays.copyOfRange(args, 3, args.length)) {
                pictures.add(Files.readAllBytes(Paths.get(picture)));
            }
            NorsaniaOcrScanResult result = NorsaniaOcrScanner.scanIDCard("example", options, pictures, DATA_PATH);
            System.out.println(ResultSaver.getResultJson(result));
            ResultSaver.save(result, OUT_DIR, "example", true, true);
        } else if (args.length >= 2 && args[0].equals("doc")) {
            String lang = args.length > 2 ? args[2] : "eng";
            // Math.min keeps the start index within bounds when only two arguments are given,
            // because copyOfRange throws for a start past the end. Each argument is split on
            // commas and all the numbers go into one flat array, so "1,2,3,4 5,6,7,8" gives eight
            // ints. A non-number throws NumberFormatException.
            int[] rects = Arrays.stream(Arrays.copyOfRange(args, Math.min(3, args.length), args.length))
                    .flatMap(rect -> Arrays.stream(rect.split(","))).mapToInt(Integer::parseInt).toArray();
            // With no rectangles, null is passed instead of an empty array.
            String[] texts = NorsaniaOcrScanner.scanDoc("example", Files.readAllBytes(Paths.get(args[1])), DATA_PATH, lang, rects.length > 0 ? rects : null);
            for (String text : texts) {
                // Trimming and replacing newlines puts each recognised text on a single output
                // line.
                System.out.println(text.trim().replace('\n', ' '));
            }
        } else {
            System.out.println("usage: id TYPE FRAME_TYPE PICTURE... | doc PICTURE [LANG] [x,y,w,h ...]");
        }
    }
}
