package sitestub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Generated bodies: the captcha image (its digits drawn with a small bitmap font, so no system font
 * is needed), covers, avatars and icons, the playable "video" files and the update APK.
 */
final class Pictures {
    private Pictures() {
    }

    /** 5x7 glyphs for 0-9, one string of five bits per row. */
    private static final String[][] DIGITS = {
            {"01110", "10001", "10011", "10101", "11001", "10001", "01110"},
            {"00100", "01100", "00100", "00100", "00100", "00100", "01110"},
            {"01110", "10001", "00001", "00010", "00100", "01000", "11111"},
            {"11111", "00010", "00100", "00010", "00001", "10001", "01110"},
            {"00010", "00110", "01010", "10010", "11111", "00010", "00010"},
            {"11111", "10000", "11110", "00001", "00001", "10001", "01110"},
            {"00110", "01000", "10000", "11110", "10001", "10001", "01110"},
            {"11111", "00001", "00010", "00100", "01000", "01000", "01000"},
            {"01110", "10001", "10001", "01110", "10001", "10001", "01110"},
            {"01110", "10001", "10001", "01111", "00001", "00010", "01100"}};

    static byte[] captcha(String digits, long seed) {
        Random rnd = new Random(seed);
        int scale = 4, w = 20 + digits.length() * 6 * scale, h = 7 * scale + 24;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xBBBBBB));
        for (int i = 0; i < 6; i++)
            g.drawLine(rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h));
        for (int n = 0; n < digits.length(); n++) {
            String[] glyph = DIGITS[digits.charAt(n) - '0'];
            int x0 = 10 + n * 6 * scale, y0 = 8 + rnd.nextInt(9) - 4;
            g.setColor(new Color(30 + rnd.nextInt(80), 30 + rnd.nextInt(80), 60 + rnd.nextInt(120)));
            for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++)
                    if (glyph[row].charAt(col) == '1')
                        g.fillRect(x0 + col * scale, y0 + 4 + row * scale, scale, scale);
        }
        g.dispose();
        return png(img);
    }

    /** A plain picture for any image address: covers 2:3, avatars square, icons and flags small. */
    static byte[] picture(String path) {
        int w = 120, h = 180;
        if (path.contains("/hosts/") || path.contains("/flags/")) { w = 32; h = 20; }
        else if (path.contains("/users/") || path.contains("logo")) { w = 64; h = 64; }
        else if (path.contains("big")) { w = 240; h = 360; }
        Random rnd = new Random(path.hashCode());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(rnd.nextFloat(), 0.5f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(rnd.nextFloat(), 0.6f, 0.5f));
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A "video" of the given size: an MP4 ftyp box, then bytes that depend only on the key. */
    static byte[] video(String key, int size) {
        byte[] data = new byte[size];
        new Random(key.hashCode()).nextBytes(data);
        // Only these first 24 bytes form an MP4 box. The rest is random data with no moov or mdat
        // box, unlike a real MP4 file, so it holds no playable media. A size under 24 keeps only
        // part of this box.
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, data, 0, Math.min(ftyp.length, size));
        return data;
    }

    /** A small zip named like the app's APK. */
    static byte[] apk(String version, int versionCode) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                // The manifest is plain XML text, classes.dex is random bytes and the zip has no
                // signature entries. A real APK has a compiled binary XML manifest, dex bytecode
                // and a signature, so Android will not install this file.
                zip.write(("<manifest package=\"com.RaltaTro.Megadede\" android:versionCode=\"" + versionCode
                        + "\" android:versionName=\"" + version + "\"/>\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(video("apk-" + version, 4096));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
