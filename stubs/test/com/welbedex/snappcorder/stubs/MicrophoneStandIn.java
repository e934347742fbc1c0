/*
 * Stand-in for the device's microphone. Robolectric's MediaRecorder writes no file; this shadow
 * (register it with @Config(shadows = ...)) writes real AAC audio in MPEG-4 into the recorder's
 * output file when it stops: as many AAC frames as the device clock ran between start() and
 * stop() (at least one), heard from a short spoken clip played on a loop. The clip,
 * microphone.m4a beside this class in stubs/test/resources, was made once with espeak-ng and
 * ffmpeg (mono, 16 kHz, 32 kbps AAC, 2 s).
 */
package com.welbedex.snappcorder.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    /** Finalizes the output file as the real recorder does; a failed write fails stop(). */
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            write(SystemClock.uptimeMillis() - startedAt);
        } catch (IOException ex) {
            throw new RuntimeException("stop failed: " + ex.getMessage(), ex);
        }
    }

    private void write(long heardMs) throws IOException {
        byte[] clipBytes;
        try (InputStream in = MicrophoneStandIn.class.getResourceAsStream("microphone.m4a")) {
            clipBytes = IOUtils.toByteArray(in);
        }
        Track clip = MovieCreator.build(new MemoryDataSourceImpl(clipBytes)).getTracks().get(0);
        double frameMs = 1000.0 * clip.getSampleDurations()[0] / clip.getTrackMetaData().getTimescale();
        int frames = (int) Math.max(1, Math.round(heardMs / frameMs));
        Track[] loop = new Track[frames / clip.getSamples().size() + 1];
        Arrays.fill(loop, clip);
        Movie heard = new Movie();
        heard.addTrack(new CroppedTrack(new AppendTrack(loop), 0, frames));
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            new DefaultMp4Builder().build(heard).writeContainer(out.getChannel());
        }
    }
}
