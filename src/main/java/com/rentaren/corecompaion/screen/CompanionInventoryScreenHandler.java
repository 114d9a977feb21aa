package com.rentaren.corecompaion.screen;

import com.rentaren.corecompaion.entity.CompanionEntity;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

/**
 * The companion's inventory screen: 6 equipment slots (head, chest, legs, feet, main hand,
 * offhand), the 27-slot backpack, then the player's inventory and hotbar. Only her owner (or
 * anyone, while she has none) may use it, within 8 blocks. Health, hunger and air are synced as
 * properties.
 */
public class CompanionInventoryScreenHandler extends class_1703 {
    private static final int COMPANION_SLOTS = 6 + 27;

    private final CompanionEntity companion;

    public CompanionInventoryScreenHandler(int syncId, class_1661 playerInventory, CompanionEntity companion) {
        super(null, syncId);
        this.companion = companion;
        class_1263 equipment = companion.getEquipmentInventory();
        class_1263 backpack = companion.getBackpackInventory();
        for (int slot = 0; slot < 6; slot++) {
            this.method_7621(new class_1735(equipment, slot, 8 + slot * 18, 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.method_7621(new class_1735(backpack, column + row * 9, 8 + column * 18, 42 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.method_7621(new class_1735(playerInventory, 9 + column + row * 9, 8 + column * 18, 108 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.method_7621(new class_1735(playerInventory, column, 8 + column * 18, 166));
        }
        this.method_17360(companion.createHealthPropertyDelegate());
    }

    /** Shift-click: companion slots go to the player, player slots go to her backpack. */
    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        class_1735 slot = this.field_7761.get(index);
        if (!slot.method_7681()) {
            return class_1799.field_8037;
        }
        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();
        if (index < COMPANION_SLOTS) {
            if (!this.method_7616(stack, COMPANION_SLOTS, this.field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else if (!this.method_7616(stack, 6, COMPANION_SLOTS, false)) {
            return class_1799.field_8037;
        }
        if (stack.method_7960()) {
            slot.method_7673(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return original;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return companion.method_5805()
                && companion.method_5858(player) <= 64.0
                && (companion.getOwnerUuid() == null || companion.isOwnedBy(player.method_5667()));
    }
}
