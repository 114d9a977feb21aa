// Stand-in for net.minecraft.block.AbstractBlock (+ Settings, AbstractBlockState): hardness, collision, fluid, drops.
package net.minecraft;

import java.util.Map;

public abstract class class_4970 {
    protected final class_2251 field_23155;

    protected class_4970(class_2251 settings) { this.field_23155 = settings; }

    /** Default placement rule: blocks without collision (torches, fire) need a solid block below. */
    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        // The game's base block allows placement anywhere; only subclasses such as torches add a
        // check like this.
        return field_23155.collidable || world.method_8320(pos.method_10074()).method_51367();
    }
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos) {
        return field_23155.collidable ? field_23155.shape : class_259.method_1073();
    }
    protected class_3610 method_9545(class_2680 state) { return field_23155.fluid; }

    public static class class_2251 {
        /**
         * Defaults are 1.5 and 6.0 here; the game's settings start both at 0, so blocks break
         * instantly unless given a strength.
         */
        float hardness = 1.5F, resistance = 6.0F;
        boolean collidable = true, air, replaceable, opaque = true;
        class_3610 fluid = class_3610.EMPTY;
        class_265 shape = class_259.method_1077();
        String dropId = ""; // "" = the block's own item, null = nothing, else an item id

        public static class_2251 method_9637() { return new class_2251(); }
        public class_2251 method_9629(float hardness, float resistance) { this.hardness = hardness; this.resistance = resistance; return this; }
        public class_2251 method_9632(float strength) { return method_9629(strength, strength); }
        public class_2251 method_9618() { return method_9632(0.0F); }
        public class_2251 method_9634() { collidable = false; opaque = false; return this; }
        public class_2251 method_22488() { opaque = false; return this; }
        public class_2251 method_51371() { replaceable = true; return this; }
        /** Stand-in helpers: air, fluid, a one-box shape, what breaking drops. */
        public class_2251 air() { air = true; replaceable = true; return method_9634().method_9618().drops(null); }
        public class_2251 fluid(class_3610 f) { fluid = f; return method_9634().method_51371().drops(null); }
        public class_2251 shape(class_265 s) { shape = s; return this; }
        public class_2251 drops(String itemId) { dropId = itemId; return this; }
    }

    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

        public class_2248 method_26204() { return field_24739; }
        public boolean method_27852(class_2248 block) { return field_24739 == block; }
        public boolean method_26164(class_6862<class_2248> tag) { return tag.contains(field_24739); }
        public boolean method_26215() { return field_24739.field_23155.air; }
        public boolean method_45474() { return field_24739.field_23155.replaceable; }
        /** Solid: has a full-height collision box (what torches and beds stand on). */
        public boolean method_51367() {
            class_2251 s = field_24739.field_23155;
            return s.collidable && !s.shape.method_1110() && s.shape.method_1105(class_2350.class_2351.field_11052) >= 1.0;
        }
        public boolean method_26212(class_1922 world, class_2338 pos) { return method_51367() && field_24739.field_23155.opaque; }
        public float method_26214(class_1922 world, class_2338 pos) { return field_24739.field_23155.hardness; }
        public class_265 method_26220(class_1922 world, class_2338 pos) { return field_24739.method_9549((class_2680) this, world, pos); }
        public class_3610 method_26227() { return field_24739.method_9545((class_2680) this); }
        public boolean method_26184(class_4538 world, class_2338 pos) { return field_24739.method_9558((class_2680) this, world, pos); }
    }
}
