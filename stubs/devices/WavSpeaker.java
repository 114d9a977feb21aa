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
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

public final class WavSpeaker extends WavDevice {
    public static final String PROPERTY = "corecompaion.speakerWav";
    private static final Mixer.Info INFO = new Mixer.Info("WAV speaker", "core_compaion stand-in", "Writes " + PROPERTY, "1") {};
    /** 16-bit signed PCM of either byte order, at any rate and channel count. */
    private static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[] {pcm16(false), pcm16(true)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    public WavSpeaker() {
        super(PROPERTY, INFO, () -> new OneLineMixer(INFO, CLIP_INFO, true, WavClip::new));
    }

    private static AudioFormat pcm16(boolean bigEndian) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, bigEndian);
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
