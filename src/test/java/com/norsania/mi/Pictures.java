package com.norsania.mi;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Pictures the tests draw: a white card or page with rounded corners, its lines printed large and a
 * photo box at its right, on a grey picture.
 */
public final class Pictures {
    /** The data path the build lays out for the engine stand-in. */
    public static final String DATA = System.getProperty("engine.data.dir", "stubs/data");
    public static final Color BACKGROUND = new Color(60, 70, 80);
    /** Named, not the machine's monospaced font: fonts-dejavu-core, which the README installs. */
    public static final String FONT = "DejaVu Sans Mono";

    private Pictures() {
    }

    /** A 1200x755 card in a 1600x1200 picture, as JPEG. */
    public static byte[] card(String... lines) {
        return jpeg(picture(1600, 1200, 1200, 755, 44, lines));
    }

    /** A passport page: print as large as lets the 44 MRZ characters fit on a line. */
    public static byte[] passport(String... lines) {
        return jpeg(picture(1600, 1200, 1200, 845, 40, lines));
    }

    public static BufferedImage picture(int width, int height, int cardWidth, int cardHeight, int fontSize, String... lines) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, width, height);
        int x = (width - cardWidth) / 2, y = (height - cardHeight) / 2;
        g.setColor(Color.WHITE);
        g.fillRoundRect(x, y, cardWidth, cardHeight, 40, 40);
        // the photo box spans the first two lines
        int photoHeight = fontSize * 16 / 5, photoWidth = photoHeight * 310 / 375;
        g.setColor(new Color(200, 190, 170));
        g.fillRect(x + cardWidth - 30 - photoWidth, y + 20, photoWidth, photoHeight);
        g.setColor(Color.BLACK);
        g.setFont(new Font(FONT, Font.BOLD, fontSize));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 30, y + 20 + fontSize + i * fontSize * 8 / 5);
        }
        g.dispose();
        return image;
    }

    /** A QR code of the text, drawn on a white sheet in a grey picture, as PNG. */
    public static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = picture(800, 600, 500, 500, 10);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    image.setRGB(200 + x, 100 + y, 0);
                }
            }
        }
        return encode(image, "png");
    }

    public static byte[] jpeg(BufferedImage image) {
        return encode(image, "jpg");
    }

    public static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
