// Shared by the sound stand-ins WavMicrophone and WavSpeaker: a javax.sound mixer provider that offers its one mixer
// while its system property names a WAV file, that mixer (a single kind of line, played into or captured from),
// and the base of their lines (no controls, no listeners).
package devices;

import java.util.function.Supplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

abstract class WavDevice extends MixerProvider {
    private final String property;
    private final Mixer.Info info;
    private final Supplier<Mixer> mixer;

    WavDevice(String property, Mixer.Info info, Supplier<Mixer> mixer) {
        this.property = property;
        this.info = info;
        this.mixer = mixer;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return System.getProperty(property, "").isBlank() ? new Mixer.Info[0] : new Mixer.Info[] {info};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(this.info)) return mixer.get();
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    abstract static class BaseLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP event ever reaches them, unlike
         * with javax.sound lines.
         */
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /** Offers lines of one kind: source lines (played into) or target lines (captured from), each new from lines. */
    static final class OneLineMixer extends BaseLine implements Mixer {
        private final Mixer.Info info;
        private final DataLine.Info lineInfo;
        private final boolean source;
        private final Supplier<Line> lines;

        OneLineMixer(Mixer.Info info, DataLine.Info lineInfo, boolean source, Supplier<Line> lines) {
            this.info = info;
            this.lineInfo = lineInfo;
            this.source = source;
            this.lines = lines;
        }

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return source ? new Line.Info[] {lineInfo} : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return source ? new Line.Info[0] : new Line.Info[] {lineInfo}; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(lineInfo); }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            return lines.get();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * A javax.sound mixer lists the lines it has open here. This one always gives an empty
         * array, even after getLine has handed lines out.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public void open() {}
        public void close() {}
        /**
         * This mixer reports itself open before open() and after close(), since both do nothing; a
         * javax.sound mixer stays closed until it is opened.
         */
        public boolean isOpen() { return true; }
    }
}
