package com.rentaren.corecompaion.client.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the default microphone as 16 kHz mono 16-bit PCM, the input whisper.cpp expects, and
 * returns it as a complete WAV file.
 */
public final class MicrophoneRecorder {
    private static final AudioFormat FORMAT = new AudioFormat(16000.0F, 16, 1, true, false);
    /** Reads a tenth of a second at a time, so a stop request ends the capture within 100 ms. */
    private static final int CHUNK_BYTES = 3200;

    private MicrophoneRecorder() {
    }

    /** Blocks for up to seconds, or until stopRequested is set; whatever was captured is kept. */
    public static byte[] recordWav(int seconds, AtomicBoolean stopRequested) throws Exception {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
        if (!AudioSystem.isLineSupported(info)) {
            throw new IOException("no microphone that records 16 kHz mono audio was found.");
        }
        long maxBytes = (long) Math.max(1, seconds) * (long) FORMAT.getSampleRate() * FORMAT.getFrameSize();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info)) {
            line.open(FORMAT);
            line.start();
            byte[] buffer = new byte[CHUNK_BYTES];
            while (pcm.size() < maxBytes && !stopRequested.get()) {
                int read = line.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - pcm.size()));
                if (read <= 0) {
                    break;
                }
                pcm.write(buffer, 0, read);
            }
            line.stop();
        }
        byte[] samples = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream(samples.length + 44);
        try (AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(samples), FORMAT,
                samples.length / FORMAT.getFrameSize())) {
            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, wav);
        }
        return wav.toByteArray();
    }
}
