package com.zenvivo.synthesize.library.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.zenvivo.synthesize.library.core.SynthesizeEngine;
import com.zenvivo.synthesize.library.speech.AudioPacketManager;
import com.zenvivo.synthesize.library.speech.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Plays the saved audio packets of a run in order while they arrive, one MediaPlayer per packet,
 * with a gap of silence between packets. Playback work runs on the main thread.
 */
public class SynthesizePlayer implements Runnable, MediaPlayer.OnCompletionListener {

    private static SynthesizePlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;

    private volatile boolean enabled = true;
    private volatile boolean finished = true;
    private volatile int totalPackets;
    private volatile int silenceLength;
    private String audioPath;

    /** Number of the packet playing or awaited. */
    private int current;
    private boolean playing;
    private boolean paused;

    public static synchronized SynthesizePlayer getInstance() {
        if (instance == null) {
            instance = new SynthesizePlayer();
        }
        return instance;
    }

    /**
     * @return whether packets are played as they arrive (auto-play)
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSilenceLength(int silenceLength) {
        this.silenceLength = silenceLength;
    }

    public void setTotalPackets(int totalPackets) {
        this.totalPackets = totalPackets;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
        Logger.debug("audio path -> " + audioPath);
    }

    /**
     * false while the text's audio is still coming, true once all packets have arrived. Without
     * auto-play the run ends here.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
        if (finished && !enabled) {
            SynthesizeEngine.getInstance().notifyComplete();
        }
    }

    /**
     * The first packet of a run has arrived: playback starts with packet 1.
     */
    public void prepare() {
        onMain(() -> {
            release();
            current = 1;
            playing = enabled && !SynthesizeEngine.getInstance().isFinished();
            run();
        });
    }

    /**
     * Plays the current packet once it is saved whole (the next one exists, or all have arrived),
     * and looks again a little later otherwise.
     */
    @Override
    public void run() {
        handler.removeCallbacks(this);
        if (!playing || paused || mediaPlayer != null) {
            return;
        }
        AudioPacketManager packets = AudioPacketManager.getInstance();
        File file = packets.getPacketFile(current);
        if (!file.exists() || !(finished || packets.getPacketFile(current + 1).exists())) {
            handler.postDelayed(this, 50);
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            stop();
            onError(-2199, "播放失败：" + file.getName());
            return;
        }
        if (current == 1) {
            SynthesizeEngine.getInstance().notifySpeechStart();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        if (current >= totalPackets) {
            playing = false;
            SynthesizeEngine.getInstance().notifyComplete();
        } else {
            current++;
            handler.postDelayed(this, silenceLength);
        }
    }

    public void pause() {
        onMain(() -> {
            if (paused || SynthesizeEngine.getInstance().isFinished()) {
                return;
            }
            paused = true;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            SynthesizeEngine.getInstance().notifyPause();
        });
    }

    public void resume() {
        onMain(() -> {
            if (!paused) {
                return;
            }
            paused = false;
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                run();
            }
            SynthesizeEngine.getInstance().notifyResume();
        });
    }

    /**
     * Stops playback without a callback.
     */
    public void stop() {
        onMain(() -> {
            handler.removeCallbacks(this);
            release();
            playing = false;
            paused = false;
        });
    }

    public void onError(int code, String msg) {
        SynthesizeEngine.getInstance().notifyError(code, msg);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
