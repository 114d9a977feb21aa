// Stand-in for net.minecraft.item.BlockItem: an item that places a block (resolved by id when first asked).
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2960 blockId;
    private class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) { super(settings); this.block = block; this.blockId = null; }
    /** Stand-in constructor: the block by id, so Items need not load Blocks first. */
    public class_1747(String blockId, class_1792.class_1793 settings) { super(settings); this.blockId = class_2960.method_60654(blockId); }

    public class_2248 method_7711() {
        if (block == null) block = class_7923.field_41175.method_63535(blockId);
        return block;
    }
}
