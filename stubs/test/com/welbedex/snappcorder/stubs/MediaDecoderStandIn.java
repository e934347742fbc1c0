/*
 * Stand-in for the device's media decoder. Robolectric's MediaPlayer knows the length of no file;
 * this provider, registered with ShadowMediaPlayer, reads each file's real duration from its MP4
 * header with isoparser, so prepare() and getDuration() give what the file holds. A file it can't
 * read gets no media info, and setDataSource fails as it does for an unplayable file.
 */
package com.welbedex.snappcorder.stubs;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class MediaDecoderStandIn implements ShadowMediaPlayer.MediaInfoProvider {

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new MediaDecoderStandIn());
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        if (!new File(path).isFile()) return null;
        try (IsoFile isoFile = new IsoFile(path)) {
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            return new ShadowMediaPlayer.MediaInfo(
                    (int) (header.getDuration() * 1000 / header.getTimescale()), 0);
        } catch (Exception ex) {
            return null;
        }
    }
}
