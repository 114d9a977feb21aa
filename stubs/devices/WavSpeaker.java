// Stand-in for a speaker: a javax.sound mixer whose Clip "plays" a sound by writing it to the WAV file named by the
// system property corecompaion.speakerWav (each clip replaces the last) and running for the sound's length.
// Without the property it offers no mixer. Registered next to WavMicrophone in the MixerProvider service file.
package devices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class WavSpeaker extends MixerProvider {
    public static final String PROPERTY = "corecompaion.speakerWav";
    private static final Mixer.Info INFO = new Mixer.Info("WAV speaker", "core_compaion stand-in", "Writes " + PROPERTY, "1") {};
    /** 16-bit signed PCM of either byte order, at any rate and channel count. */
    private static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[] {pcm16(false), pcm16(true)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static AudioFormat pcm16(boolean bigEndian) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, bigEndian);
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return System.getProperty(PROPERTY, "").isBlank() ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return new SpeakerMixer();
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    private abstract static class BaseLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    private static final class SpeakerMixer extends BaseLine implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(CLIP_INFO); }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            return new WavClip();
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

    /** Written to the file on start; running until the sound's length has passed. */
    private static final class WavClip extends BaseLine implements Clip {
        private AudioFormat format;
        private byte[] audio;
        private long endNanos;

        public Line.Info getLineInfo() { return CLIP_INFO; }

        public void open(AudioFormat format, byte[] data, int offset, int length) {
            this.format = format;
            this.audio = java.util.Arrays.copyOfRange(data, offset, offset + length);
        }

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            byte[] data = stream.readAllBytes();
            open(stream.getFormat(), data, 0, data.length);
        }

        public void open() throws LineUnavailableException { throw new LineUnavailableException("Open a clip with its sound"); }
        public boolean isOpen() { return format != null; }
        public void close() { format = null; audio = null; endNanos = 0; }

        public void start() {
            // Written beside the file, then moved over it, so a reader never sees half a file.
            File file = new File(System.getProperty(PROPERTY)), part = new File(file.getPath() + ".part");
            try (AudioInputStream out = new AudioInputStream(new ByteArrayInputStream(audio), format, getFrameLength())) {
                AudioSystem.write(out, AudioFileFormat.Type.WAVE, part);
                java.nio.file.Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + System.getProperty(PROPERTY), e);
            }
            endNanos = System.nanoTime() + getMicrosecondLength() * 1000L;
        }

        public void stop() { endNanos = 0; }
        public boolean isRunning() { return System.nanoTime() < endNanos; }
        public boolean isActive() { return isRunning(); }
        public void drain() { while (isRunning()) Thread.onSpinWait(); }
        public void flush() {}
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return audio == null ? 0 : audio.length; }
        public int available() { return 0; }
        public int getFramePosition() { return 0; }
        public long getLongFramePosition() { return 0; }
        public long getMicrosecondPosition() { return 0; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public int getFrameLength() { return format == null ? 0 : audio.length / format.getFrameSize(); }
        public long getMicrosecondLength() { return format == null ? 0 : (long) (getFrameLength() / format.getFrameRate() * 1e6); }
        public void setFramePosition(int frames) {}
        public void setMicrosecondPosition(long microseconds) {}
        public void setLoopPoints(int start, int end) {}
        public void loop(int count) { start(); }
    }
}
