// Stand-in for a microphone: a javax.sound mixer whose capture line plays the WAV file named by the system
// property corecompaion.micWav (converted to the format the caller opens, paced in real time, then silence).
// Without the property it offers no mixer. javax.sound finds it through a classpath service file
// META-INF/services/javax.sound.sampled.spi.MixerProvider holding the line "devices.WavMicrophone".
package devices;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class WavMicrophone extends WavDevice {
    public static final String PROPERTY = "corecompaion.micWav";
    private static final Mixer.Info INFO = new Mixer.Info("WAV microphone", "core_compaion stand-in", "Plays " + PROPERTY, "1") {};
    /** 16-bit signed little-endian PCM at any rate and channel count. */
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    private static final Mixer MIXER = new OneLineMixer(INFO, LINE_INFO, false, WavLine::new);

    public WavMicrophone() {
        super(PROPERTY, INFO, () -> MIXER);
    }

    /** The capture line: the file's audio, then silence, delivered no faster than real time. */
    private static final class WavLine extends BaseLine implements TargetDataLine {
        private AudioFormat format;
        private byte[] audio;
        private long position;
        private long startNanos;
        private volatile boolean running;

        public Line.Info getLineInfo() { return LINE_INFO; }

        /**
         * The bufferSize argument is ignored, and getBufferSize always reports one second of audio
         * for the opened format (frame rate times frame size), where javax.sound takes the
         * argument as the requested buffer size.
         */
        public void open(AudioFormat requested, int bufferSize) throws LineUnavailableException {
            String path = System.getProperty(PROPERTY, "");
            try (AudioInputStream source = AudioSystem.getAudioInputStream(new File(path));
                 AudioInputStream converted = AudioSystem.getAudioInputStream(requested, source)) {
                audio = converted.readAllBytes();
            } catch (Exception e) {
                LineUnavailableException failure = new LineUnavailableException("Cannot play " + path + " as " + requested);
                failure.initCause(e);
                throw failure;
            }
            format = requested;
            position = 0;
        }

        public void open(AudioFormat requested) throws LineUnavailableException { open(requested, AudioSystem.NOT_SPECIFIED); }
        public void open() throws LineUnavailableException { open(new AudioFormat(16000.0F, 16, 1, true, false)); }
        public boolean isOpen() { return format != null; }
        public void close() { running = false; format = null; audio = null; }
        public void start() { if (!running) { startNanos = System.nanoTime() - nanosFor(position); running = true; } }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        /**
         * drain and flush do nothing here, where a javax.sound TargetDataLine's flush discards
         * captured data not yet read; this line keeps that data due, so available() does not drop
         * after a flush.
         */
        public void drain() {}
        public void flush() {}
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return format == null ? 0 : (int) (format.getFrameRate() * format.getFrameSize()); }
        public int available() {
            return running ? (int) Math.max(0, Math.min(getBufferSize(), bytesDue() - position)) : 0;
        }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return format == null ? 0 : position / format.getFrameSize(); }
        public long getMicrosecondPosition() { return nanosFor(position) / 1000L; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        public int read(byte[] buffer, int offset, int length) {
            if (format == null) throw new IllegalStateException("Line not open");
            int count = length - length % format.getFrameSize();
            long end = position + count;
            while (running && bytesDue() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!running) {
                count = (int) Math.max(0, Math.min(count, bytesDue() - position));
                count -= count % format.getFrameSize();
            }
            for (int i = 0; i < count; i++) {
                long at = position + i;
                buffer[offset + i] = at < audio.length ? audio[(int) at] : 0;
            }
            position += count;
            return count;
        }

        private long bytesDue() {
            double seconds = (System.nanoTime() - startNanos) / 1e9;
            return (long) (seconds * format.getFrameRate()) * format.getFrameSize();
        }

        private long nanosFor(long bytes) {
            return format == null ? 0 : (long) (bytes / (double) format.getFrameSize() / format.getFrameRate() * 1e9);
        }
    }
}
