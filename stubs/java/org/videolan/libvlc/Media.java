// Stand-in for libVLC's Media (org.videolan:libvlc-all): native core can't load on the JVM host; keeps its location and
// reads the clip's length from the clip's MP4 header: a local file, or the DVR's recording over FTP (ftp://<dvr>/<path>;
// the R600's rtsp://<dvr>/<path> is read at the same path over FTP). A live stream has no length.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Media {
    final List<String> options = new ArrayList<>();
    /** A local path or the stream's URL: which clip or camera plays. */
    final String location;
    /** In ms; 0 when unknown (a live stream). */
    final long length;

    public Media(LibVLC libVLC, Uri uri) {
        this(libVLC, "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    public Media(LibVLC libVLC, String path) {
        location = path;
        length = readLength(path);
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Nothing native to free: a player that was given this media keeps it. */
    public void release() {
    }

    private static long readLength(String location) {
        if (location.startsWith("/")) {
            return mp4Length(location);
        }
        if (!location.startsWith("ftp://") && !location.startsWith("rtsp://")) {
            return 0;
        }
        File copy = null;
        try (InputStream in = new URL("ftp" + location.substring(location.indexOf(':'))).openStream()) {
            copy = File.createTempFile("media", ".mp4");
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return mp4Length(copy.getPath());
        } catch (IOException e) {
            return 0; // not on the DVR's card (a live stream)
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }

    /** Duration from the MP4 movie header (moov/mvhd), 0 if the file has none. */
    private static long mp4Length(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long pos = 0;
            while (pos + 8 <= file.length()) {
                file.seek(pos);
                long size = file.readInt() & 0xFFFFFFFFL;
                int type = file.readInt();
                if (type == 0x6D6F6F76) { // moov: look inside
                    pos += 8;
                    continue;
                }
                if (type == 0x6D766864) { // mvhd
                    boolean v1 = file.readInt() >>> 24 == 1;
                    file.skipBytes(v1 ? 16 : 8);
                    long timescale = file.readInt() & 0xFFFFFFFFL;
                    long duration = v1 ? file.readLong() : file.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
                if (size == 1) {
                    size = file.readLong();
                }
                if (size < 8) {
                    return 0;
                }
                pos += size;
            }
        } catch (IOException e) {
            // unreadable file: length unknown
        }
        return 0;
    }
}
