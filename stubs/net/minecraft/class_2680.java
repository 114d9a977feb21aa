// Stand-in for net.minecraft.block.BlockState: canonical per block and property values (== works).
package net.minecraft;

import java.util.Map;

public class class_2680 extends class_4970.class_4971 {
    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

    @Override protected class_2680 withEntries(Map<class_2769<?>, Comparable<?>> entries) { return field_24739.stateFor(entries); }
}
