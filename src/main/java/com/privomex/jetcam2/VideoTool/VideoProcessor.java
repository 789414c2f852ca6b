/*
 * Both public entry points call cutVideo and differ only in whether tracks with the "soun" handler
 * are copied. cutVideo parses the source with mp4parser, takes the first track that has sync
 * samples and snaps the start to its key frame. That one start is used for every track, so audio
 * and video stay aligned. Each kept track is then clipped to the samples from start up to end, and
 * the result is written with DefaultMp4Builder. The tracks are closed in finally whether or not
 * the cut succeeds.
 */
package com.privomex.jetcam2.VideoTool;

import android.content.Context;
import android.util.Log;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Cuts MP4 files without re-encoding. The start moves back to the video's key frame at or before
 * it, so the cut plays from its first frame; the end stays where it is asked. Runs on the
 * caller's thread and throws when nothing can be cut.
 */
public class VideoProcessor {
    private static final String TAG = "VideoProcessor";
    /**
     * Tolerance in seconds, so a sample time such as 0.9999999 computed from integer units still
     * counts as reaching 1.0.
     */
    private static final double EPSILON = 1e-6;

    public static void cutVideoFFmpeg(Context context, File srcFile, String outputPath, int startMs, int endMs) throws IOException {
        cutVideo(srcFile, outputPath, startMs, endMs, true);
    }

    public static void cutVideoFFmpegNoAudio(Context context, File srcFile, String outputPath, int startMs, int endMs) throws IOException {
        cutVideo(srcFile, outputPath, startMs, endMs, false);
    }

    private static void cutVideo(File srcFile, String outputPath, int startMs, int endMs, boolean withAudio) throws IOException {
        Log.d(TAG, "cutVideo, src = " + srcFile + ", out = " + outputPath + ", " + startMs + " ~ " + endMs + " ms, audio = " + withAudio);
        if (endMs <= startMs) {
            throw new IOException("empty cut range " + startMs + " ~ " + endMs + " ms");
        }
        Movie movie = MovieCreator.build(srcFile.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        double start = startMs / 1000.0;
        double end = endMs / 1000.0;
        Movie cut = new Movie();
        try {
            for (Track track : tracks) {
                // If no track has sync samples, start is left as asked.
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    start = syncTimeAtOrBefore(track, start);
                    break;
                }
            }
            for (Track track : tracks) {
                if (!withAudio && "soun".equals(track.getHandler())) {
                    continue;
                }
                long timescale = track.getTrackMetaData().getTimescale();
                long[] durations = track.getSampleDurations();
                long startSample = -1;
                // Stays at the sample count when end lies past the track's last sample start, so
                // the cut then runs to the end of the track.
                long endSample = durations.length;
                long units = 0;
                for (int i = 0; i < durations.length; i++) {
                    double time = (double) units / timescale;
                    // E.g. timescale 90000 and 3000 units per sample: start 2.0 s picks sample 60
                    // and end 3.5 s stops at 105, so ClippedTrack keeps samples 60 to 104, which
                    // is 1.5 s.
                    if (startSample < 0 && time >= start - EPSILON) {
                        startSample = i;
                    }
                    if (time >= end - EPSILON) {
                        endSample = i;
                        break;
                    }
                    units += durations[i];
                }
                // Thrown when no sample starts at or after start before end is reached.
                if (startSample < 0 || endSample <= startSample) {
                    throw new IOException("nothing to cut in " + track.getHandler() + " track between " + startMs + " and " + endMs + " ms");
                }
                cut.addTrack(new ClippedTrack(track, startSample, endSample));
            }
            Container out = new DefaultMp4Builder().build(cut);
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                out.writeContainer(fos.getChannel());
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
        Log.d(TAG, "cutVideo, done, start moved to " + start + " s");
    }

    /**
     * Time in seconds of the last sync sample that starts at or before time; a time at or past the
     * end of the track throws.
     */
    private static double syncTimeAtOrBefore(Track track, double time) throws IOException {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double result = 0;
        long units = 0;
        int s = 0;
        for (int i = 0; i < durations.length; i++) {
            double sampleTime = (double) units / timescale;
            // Sync sample numbers are 1-based and ascending, so s walks them alongside i. E.g.
            // syncs 1, 31 and 61 at 3000 units per sample of 90000 fall at 0, 1.0 and 2.0 s, so a
            // time of 1.7 gives 1.0.
            if (s < syncSamples.length && syncSamples[s] == i + 1) {
                if (sampleTime <= time + EPSILON) {
                    result = sampleTime;
                }
                s++;
            }
            units += durations[i];
        }
        // units now holds the track's total duration; e.g. for a 10 s track, a start of 10.0
        // throws.
        if (time >= (double) units / timescale - EPSILON) {
            throw new IOException("nothing to cut: start " + time + " s is past the end of the video");
        }
        return result;
    }
}
