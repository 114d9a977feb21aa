// Stand-in for net.minecraft.entity.attribute.DefaultAttributeContainer: base attribute values of an entity type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5132 {
    private final Map<class_6880<class_1320>, Double> values;

    private class_5132(Map<class_6880<class_1320>, Double> values) { this.values = values; }

    public boolean method_27310(class_6880<class_1320> attribute) { return values.containsKey(attribute); }
    public double method_26864(class_6880<class_1320> attribute) {
        Double v = values.get(attribute);
        // A missing attribute gives its default here; the game throws instead.
        return v != null ? v : attribute.comp_349().method_6169();
    }

    public static class class_5133 {
        private final Map<class_6880<class_1320>, Double> values = new HashMap<>();

        public class_5133 method_26868(class_6880<class_1320> attribute, double value) { values.put(attribute, value); return this; }
        public class_5133 method_26867(class_6880<class_1320> attribute) { values.put(attribute, attribute.comp_349().method_6169()); return this; }
        public class_5132 method_26866() { return new class_5132(new HashMap<>(values)); }
    }
}
