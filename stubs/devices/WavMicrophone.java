// Stand-in for a microphone: a javax.sound mixer whose capture line plays the WAV file named by the system
// property corecompaion.micWav (converted to the format the caller opens, paced in real time, then silence).
// Without the property it offers no mixer. javax.sound finds it through a classpath service file
// META-INF/services/javax.sound.sampled.spi.MixerProvider holding the line "devices.WavMicrophone".
package devices;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class WavMicrophone extends MixerProvider {
    public static final String PROPERTY = "corecompaion.micWav";
    private static final Mixer.Info INFO = new Mixer.Info("WAV microphone", "core_compaion stand-in", "Plays " + PROPERTY, "1") {};
    /** 16-bit signed little-endian PCM at any rate and channel count. */
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    private static final Mixer MIXER = new WavMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return System.getProperty(PROPERTY, "").isBlank() ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    private abstract static class BaseLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    private static final class WavMixer extends BaseLine implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            return new WavLine();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
    }

    /** The capture line: the file's audio, then silence, delivered no faster than real time. */
    private static final class WavLine extends BaseLine implements TargetDataLine {
        private AudioFormat format;
        private byte[] audio;
        private long position;
        private long startNanos;
        private volatile boolean running;

        public Line.Info getLineInfo() { return LINE_INFO; }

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
