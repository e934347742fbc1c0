package com.welbedex.snappcorder.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.stubs.MicrophoneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, shadows = MicrophoneStandIn.class)
public class AudioRecorderTest {

    /** Records only from not started or paused, a pause while paused succeeds, save joins three parts in order. */
    @Test
    public void savesThreePartsInRecordingOrder() throws Exception {
        Host.device();
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take/take.m4a");
        AudioRecorder recorder = new AudioRecorder(out);
        // A pause before any record is refused, and so is a second record while recording.
        assertFalse(recorder.pause());
        for (long ms : new long[]{1024, 320, 640}) {
            assertTrue(recorder.record());
            assertFalse(recorder.record());
            // The shadow clock sets each part's length, so the saved duration is 1024 + 320 + 640
            // = 1984 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            assertTrue(recorder.pause());
            assertTrue(recorder.pause());
        }
        File[] parts = out.getParentFile().listFiles();
        // Sorting by name puts the parts in recording order, so their frames end to end are what
        // the joined file must hold.
        Arrays.sort(parts); // part0_..., part1_..., part2_...
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        for (File part : parts) heard.write(audio(part));

        final long[] saved = {-1, -1};
        recorder.save(new AudioRecorder.OnSaveCompleteListener() {
            @Override
            public void onSaveComplete(File outputFile, long duration, long size) {
                saved[0] = duration;
                saved[1] = size;
            }
        });
        // save finishes in the background; each settle lets it run, for up to 50 rounds, until the
        // listener has set the duration.
        for (int i = 0; i < 50 && saved[0] < 0; i++) Host.settle();
        assertEquals(AudioRecorder.STATE_SAVED, recorder.getState());
        assertEquals(1024 + 320 + 640, saved[0]);
        assertEquals(out.length(), saved[1]);
        assertArrayEquals(heard.toByteArray(), audio(out));
        // Only the output file is left in the folder, so the parts were removed.
        assertEquals(1, out.getParentFile().list().length);
        // A saved recorder refuses to record again.
        assertFalse(recorder.record());
    }

    /** The AAC frames a file holds, end to end. */
    private static byte[] audio(File mp4) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads only the first track's samples, each written out as its raw bytes.
        for (Sample sample : MovieCreator.build(mp4.getPath()).getTracks().get(0).getSamples()) {
            sample.writeTo(Channels.newChannel(bytes));
        }
        return bytes.toByteArray();
    }
}
