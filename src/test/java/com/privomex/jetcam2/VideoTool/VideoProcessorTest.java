/*
 * Tests VideoProcessor's two cut methods on a clip built in memory with mp4parser. Synthetic video
 * and audio tracks are muxed into a temporary MP4, the processor cuts it under Robolectric, and
 * the output is parsed back with MovieCreator. Lengths are checked in seconds from sample
 * durations, so the expected numbers show where a cut must start.
 */
package com.privomex.jetcam2.VideoTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 10 s clip: video at 10 fps with a key frame every second, AAC-like audio at 8 kHz. */
    private File makeClip() throws Exception {
        Movie movie = new Movie();
        // Timescale 1000 and 100 ticks per sample give 0.1 s samples: 100 samples make 10 s, with
        // a sync sample every 10th (samples 1, 11, 21 and so on).
        movie.addTrack(new SyntheticTrack("vide", new VisualSampleEntry("avc1"), 1000, 100, 100, 10));
        // 79 samples of 1024 ticks at 8000 per second last 79 × 1024 / 8000 = 10.112 s; keyEvery 1
        // makes every sample a sync sample.
        movie.addTrack(new SyntheticTrack("soun", new AudioSampleEntry("mp4a"), 8000, 1024, 79, 1));
        File src = tmp.newFile("REC_20240101_1200_1_RM.MP4");
        try (FileOutputStream fos = new FileOutputStream(src)) {
            new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
        }
        return src;
    }

    /**
     * Sums the sample durations and divides by the timescale, e.g. 40 × 100 / 1000 = 4.0 s.
     */
    private static double seconds(Track t) {
        long sum = 0;
        for (long d : t.getSampleDurations()) {
            sum += d;
        }
        return (double) sum / t.getTrackMetaData().getTimescale();
    }

    @Test
    public void cutWithAudioStartsOnKeyFrameAndKeepsBothTracks() throws Exception {
        File out = new File(tmp.getRoot(), "cutter_a.MP4");
        VideoProcessor.cutVideoFFmpeg(RuntimeEnvironment.getApplication(), makeClip(), out.getPath(), 2500, 6000);

        List<Track> tracks = MovieCreator.build(out.getPath()).getTracks();
        assertEquals(2, tracks.size());
        for (Track t : tracks) {
            if ("vide".equals(t.getHandler())) {
                // The key frame at or before 2500 ms is at 2000 ms (sample 21), so the cut spans
                // 2000–6000 ms: 4.0 s and 40 samples.
                assertEquals(4.0, seconds(t), 1e-9);
                assertEquals(40, t.getSamples().size());
                // Sync sample numbers are 1-based, so 1 means the cut's first sample is a key
                // frame.
                assertEquals(1, t.getSyncSamples()[0]);
            } else {
                assertEquals("soun", t.getHandler());
                // Audio is not cut on key frames, so its length may differ from 4 s by about one
                // 1024-tick frame, 0.128 s, which is within the 0.13 tolerance.
                assertEquals(4.0, seconds(t), 0.13);
            }
        }
    }

    @Test
    public void cutWithoutAudioKeepsOnlyVideo() throws Exception {
        File out = new File(tmp.getRoot(), "cutter_b.MP4");
        VideoProcessor.cutVideoFFmpegNoAudio(RuntimeEnvironment.getApplication(), makeClip(), out.getPath(), 0, 3300);

        List<Track> tracks = MovieCreator.build(out.getPath()).getTracks();
        assertEquals(1, tracks.size());
        assertEquals("vide", tracks.get(0).getHandler());
        // 0 ms is already a key frame, so the cut keeps exactly 33 video samples of 0.1 s.
        assertEquals(3.3, seconds(tracks.get(0)), 1e-9);
    }

    @Test
    public void rangeBeyondTheClipFails() throws Exception {
        File out = new File(tmp.getRoot(), "cutter_c.MP4");
        try {
            // The range starts past the 10 s video, so no sample falls inside it.
            VideoProcessor.cutVideoFFmpeg(RuntimeEnvironment.getApplication(), makeClip(), out.getPath(), 12000, 15000);
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("nothing to cut"));
            return;
        }
        // Reached only when the cut returned without throwing.
        throw new AssertionError("cut past the end must fail");
    }

    /**
     * Track held wholly in memory: each getter returns the arrays and lists built in the
     * constructor, which mp4parser reads when muxing.
     */
    private static class SyntheticTrack extends AbstractTrack {
        private final String handler;
        private final SampleEntry entry;
        private final TrackMetaData meta = new TrackMetaData();
        private final long[] durations;
        private final long[] sync;
        private final List<Sample> samples = new ArrayList<>();

        SyntheticTrack(String handler, SampleEntry entry, long timescale, long duration, int count, int keyEvery) {
            super(handler);
            this.handler = handler;
            this.entry = entry;
            meta.setTimescale(timescale);
            durations = new long[count];
            Arrays.fill(durations, duration);
            List<Long> keys = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Each sample is four bytes whose first byte is its index, so the samples differ
                // from one another.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{(byte) i, 1, 2, 3}), entry));
                if (i % keyEvery == 0) {
                    // Sync sample numbers are 1-based, as in an MP4 sync sample table, so sample i
                    // is listed as i + 1.
                    keys.add((long) i + 1);
                }
            }
            // A null sync table means every sample is a sync sample, so no table is built when
            // each sample is a key frame.
            sync = keyEvery == 1 ? null : keys.stream().mapToLong(Long::longValue).toArray();
        }

        @Override public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }
        @Override public long[] getSampleDurations() { return durations; }
        @Override public long[] getSyncSamples() { return sync; }
        @Override public TrackMetaData getTrackMetaData() { return meta; }
        @Override public String getHandler() { return handler; }
        @Override public List<Sample> getSamples() { return samples; }
        @Override public void close() { }
    }
}
