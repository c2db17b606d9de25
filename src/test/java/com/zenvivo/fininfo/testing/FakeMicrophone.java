package com.zenvivo.fininfo.testing;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.IntSupplier;

/** Stands in for the microphone: 16 kHz 16-bit PCM of a sine tone, delivered at the microphone's pace. */
public final class FakeMicrophone {

    private FakeMicrophone() {
    }

    /** A tone of the given frequency; its amplitude is asked for every sample, so a test can change it. */
    public static void tone(IntSupplier amplitude, int hertz) {
        long[] sample = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample[0]++) {
                    short value = (short) (amplitude.getAsInt() * Math.sin(2 * Math.PI * hertz * sample[0] / 16000));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
