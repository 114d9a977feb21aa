// Stand-in for net.minecraft.text.Style: immutable colour, flags, click and hover events.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);
    private final class_124 color;
    private final Boolean bold, italic, underlined, strikethrough;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_124 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, class_2558 click, class_2568 hover) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.clickEvent = click; this.hoverEvent = hover;
    }

    public class_124 getColor() { return color; }
    public boolean method_10984() { return Boolean.TRUE.equals(bold); }
    public boolean method_10966() { return Boolean.TRUE.equals(italic); }
    public boolean method_10965() { return Boolean.TRUE.equals(underlined); }
    public boolean method_10986() { return Boolean.TRUE.equals(strikethrough); }
    public class_2558 method_10970() { return clickEvent; }
    public class_2568 method_10969() { return hoverEvent; }
    public boolean method_10967() { return this.equals(field_24360); }

    public class_2583 method_10977(class_124 c) { return new class_2583(c != null && c.method_543() ? c : null, bold, italic, underlined, strikethrough, clickEvent, hoverEvent); }
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, clickEvent, hoverEvent); }
    public class_2583 method_10978(Boolean b) { return new class_2583(color, bold, b, underlined, strikethrough, clickEvent, hoverEvent); }
    public class_2583 method_30938(Boolean b) { return new class_2583(color, bold, italic, b, strikethrough, clickEvent, hoverEvent); }
    public class_2583 method_36140(Boolean b) { return new class_2583(color, bold, italic, underlined, b, clickEvent, hoverEvent); }
    public class_2583 method_10958(class_2558 e) { return new class_2583(color, bold, italic, underlined, strikethrough, e, hoverEvent); }
    public class_2583 method_10949(class_2568 e) { return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, e); }
    /** Applies a colour or a style flag; RESET clears everything. */
    public class_2583 method_27706(class_124 f) {
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> method_36140(true);
            // This constant leaves the style unchanged because the stub has no flag for it;
            // Minecraft's Style.withFormatting sets a flag for every non-colour formatting except
            // RESET.
            case field_1051 -> this;
            case field_1070 -> field_24360;
            default -> method_10977(f);
        };
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && color == s.color && java.util.Objects.equals(bold, s.bold) && java.util.Objects.equals(italic, s.italic)
                && java.util.Objects.equals(underlined, s.underlined) && java.util.Objects.equals(strikethrough, s.strikethrough)
                && java.util.Objects.equals(clickEvent, s.clickEvent) && java.util.Objects.equals(hoverEvent, s.hoverEvent);
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, clickEvent, hoverEvent); }
    @Override public String toString() {
        return "Style{color=" + (color == null ? null : color.method_537()) + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
