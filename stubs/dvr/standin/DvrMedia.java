// Stand-in for the DVR's SD card contents: sample recordings (small MJPEG MP4s), photos and thumbnails named as
// the R600 and RY24 name them, and the per-second G-sensor "udata" the DVR records with each video.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Fills the card with generated media rather than camera output: each picture is a two-colour
 * checkerboard JPEG of 16-pixel squares, and each video packs ten such frames into an MP4 with
 * one-second samples. udata gives one x,y,z line per second from a Random seeded by the file
 * name's hash, with an added x spike in one random second, where a real DVR returns what its
 * G-sensor logged.
 */
final class DvrMedia {
    static final int SECONDS = 10;

    static final String[] R600_SAMPLES = {
            "DCIM/20240101_120000RM.MP4", "DCIM/20240101_120000RS.MP4", "GEVENT/20240101_121500RM.MP4",
            "PARKING/20240101_030000RM.MP4", "PHOTO/20240101_121600RM.JPG"};
    static final String[] RY24_SAMPLES = {
            "DCIM/A/REC_20240101_1200_1_RM.mp4", "DCIM/B/REC_20240101_1200_1_RS.mp4", "GEVENT/A/SOS_20240101_1201_2_RM.mp4",
            "PARKING/A/PAR_20240101_0300_4_PM.mp4", "PHOTO/A/PIC_20240101_1202_3_SM.jpg"};

    private DvrMedia() {
    }

    static boolean isVideo(String name) {
        return name.toLowerCase().endsWith(".mp4");
    }

    /** Path of the thumbnail the DVR keeps for a file (relative to the card), or null when it keeps none. */
    static String thumbnailOf(boolean ry24, String rel) {
        String name = rel.substring(rel.lastIndexOf('/') + 1);
        String base = name.substring(0, name.length() - 4);
        if (!ry24) {
            return isVideo(name) ? "Thumbnail/" + base + ".JPG" : null;
        }
        String sub = rel.substring(0, rel.lastIndexOf('/'));
        sub = sub.substring(sub.lastIndexOf('/') + 1);
        return "THUMBNAIL/" + sub + "/" + (isVideo(name) ? base + ".jpg" : name);
    }

    /** Writes a recording or photo at rel and its thumbnail. */
    static void write(File root, boolean ry24, String rel) throws IOException {
        long seed = rel.substring(rel.lastIndexOf('/') + 1).hashCode();
        put(new File(root, rel), isVideo(rel) ? mp4(seed) : jpeg(320, 180, seed));
        String thumb = thumbnailOf(ry24, rel);
        if (thumb != null) {
            put(new File(root, thumb), jpeg(160, 90, seed));
        }
    }

    private static void put(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static byte[] jpeg(int w, int h, long seed) throws IOException {
        Random r = new Random(seed);
        int c1 = r.nextInt(0xFFFFFF), c2 = r.nextInt(0xFFFFFF);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, ((x / 16 + y / 16) % 2 == 0) ? c1 : c2);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A valid MP4 of SECONDS one-second MJPEG frames (sample entry mp4v, object type 0x6C). */
    static byte[] mp4(long seed) throws IOException {
        int w = 160, h = 90, dur = SECONDS * 1000;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] sizes = new int[SECONDS + 3];
        sizes[2] = SECONDS;
        for (int i = 0; i < SECONDS; i++) {
            byte[] f = jpeg(w, h, seed + i);
            data.write(f);
            sizes[i + 3] = f.length;
        }
        byte[] ftyp = box("ftyp", str("isom"), i32(512), str("isomiso2mp41"));
        byte[] mdat = box("mdat", data.toByteArray());
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] esds = box("esds", i32(0), new byte[]{3, 21, 0, 1, 0, 4, 13, 0x6C, 0x11, 0, 0, 0},
                i32(0, 0), new byte[]{6, 1, 2});
        byte[] entry = box("mp4v", i16(0, 0, 0, 1, 0, 0), i32(0, 0, 0), i16(w, h), i32(0x480000, 0x480000, 0), i16(1),
                new byte[32], i16(0x18, 0xFFFF), esds);
        byte[] stbl = box("stbl", box("stsd", i32(0, 1), entry), box("stts", i32(0, 1, SECONDS, 1000)),
                box("stsc", i32(0, 1, 1, SECONDS, 1)), box("stsz", i32(sizes)),
                box("stco", i32(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", i32(1), i16(0, 0, 0, 0)),
                box("dinf", box("dref", i32(0, 1), box("url ", i32(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", i32(0, 0, 0, 1000, dur), i16(0x55C4, 0)),
                box("hdlr", i32(0, 0), str("vide"), i32(0, 0, 0), str("VideoHandler\0")), minf);
        byte[] trak = box("trak", box("tkhd", i32(3, 0, 0, 1, 0, dur, 0, 0), i16(0, 0, 0, 0), i32(matrix), i32(w << 16, h << 16)), mdia);
        byte[] moov = box("moov", box("mvhd", i32(0, 0, 0, 1000, dur, 0x10000), i16(0x100, 0), i32(0, 0), i32(matrix),
                i32(0, 0, 0, 0, 0, 0, 2)), trak);
        return concat(ftyp, mdat, moov);
    }

    /** The G-sensor answer lines for a video: one (x,y,z) per second, derived from the file name. */
    static List<String> udata(boolean ry24, String name) {
        Random r = new Random(name.hashCode());
        int spike = r.nextInt(SECONDS);
        List<String> lines = new ArrayList<>();
        for (int s = 0; s < SECONDS; s++) {
            int x = r.nextInt(61) - 30, y = r.nextInt(61) - 30, z = r.nextInt(61) - 30;
            if (s == spike) {
                x += 400 + r.nextInt(2500);
            }
            if (ry24) {
                z += 1000;
            }
            String xyz = "(" + axis(x) + "," + axis(y) + "," + axis(z) + ")";
            lines.add(ry24 ? String.format("%02d:%s", s, xyz) : xyz);
        }
        return lines;
    }

    private static String axis(int v) {
        return (v < 0 ? "1" : "0") + String.format("%04d", Math.min(Math.abs(v), 9999));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(i32(body.length + 8), str(type), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] i32(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int x : v) {
            b.putInt(x);
        }
        return b.array();
    }

    private static byte[] i16(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 2);
        for (int x : v) {
            b.putShort((short) x);
        }
        return b.array();
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
