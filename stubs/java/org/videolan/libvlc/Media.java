// Stand-in for libVLC's Media (org.videolan:libvlc-all): native core can't load on the JVM host; carries the options and the length (MediaMetadataRetriever, else the MP4 header).
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Media {
    final List<String> options = new ArrayList<>();
    /** In ms; 0 when unknown (a live stream). */
    final long length;

    public Media(LibVLC libVLC, Uri uri) {
        this(libVLC, "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    public Media(LibVLC libVLC, String path) {
        length = readLength(path);
    }

    public void addOption(String option) {
        options.add(option);
    }

    private static long readLength(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("/")) {
                retriever.setDataSource(location);
            } else {
                retriever.setDataSource(location, new HashMap<>());
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                return Long.parseLong(duration);
            }
        } catch (RuntimeException e) {
            // not readable by the framework: fall through
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        return location.startsWith("/") ? mp4Length(location) : 0;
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
