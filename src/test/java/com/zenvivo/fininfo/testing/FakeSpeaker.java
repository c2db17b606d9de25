package com.zenvivo.fininfo.testing;

import android.app.Application;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.ObjIntConsumer;

/** Stands in for the media player's reading of the synthesized audio files: each plays as long as its 16 kHz 16-bit WAV audio. */
public final class FakeSpeaker {

    private FakeSpeaker() {
    }

    /** onPlay is told of each file the player is given, with its length in milliseconds. */
    public static void playsSynthesizedAudio(Application app, ObjIntConsumer<File> onPlay) {
        File audioDir = new File(app.getFilesDir(), "synthesize/audio");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : audioDir.listFiles()) {
                if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) {
                    int millis = (int) ((file.length() - 44) * 1000 / 32000);
                    onPlay.accept(file, millis);
                    return new ShadowMediaPlayer.MediaInfo(millis, 0);
                }
            }
            return null;
        });
    }
}
