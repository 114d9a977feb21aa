package com.rentaren.corecompaion.client.gui;

import com.rentaren.corecompaion.network.InteractionChoicePayload;
import com.rentaren.corecompaion.network.OpenInteractionMenuPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The interaction menu on a companion: one button per available entry, greyed buttons with the
 * remaining cooldown for entries that are waiting, and Close. A press closes the menu and sends
 * the choice to the server.
 */
public class InteractionMenuScreen extends class_437 {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 4;

    private final OpenInteractionMenuPayload menu;

    public InteractionMenuScreen(OpenInteractionMenuPayload menu) {
        super(class_2561.method_43470(menu.companionName()));
        this.menu = menu;
    }

    @Override
    protected void method_25426() {
        List<OpenInteractionMenuPayload.MenuInteraction> available = menu.available();
        int count = available.size() + menu.disabled().size() + 1;
        int rows = (count + 1) / 2;
        int left = field_22789 / 2 - BUTTON_WIDTH - GAP / 2;
        int top = Math.max(24, field_22790 / 2 - rows * (BUTTON_HEIGHT + GAP) / 2);
        int slot = 0;
        for (OpenInteractionMenuPayload.MenuInteraction entry : available) {
            addSlot(slot++, left, top, class_2561.method_43470(entry.displayName()), button -> choose(entry.id()));
        }
        for (int i = 0; i < menu.disabled().size(); i++) {
            String reason = i < menu.disabledReasons().size() ? " (" + menu.disabledReasons().get(i) + ")" : "";
            class_4185 waiting = addSlot(slot++, left, top, class_2561.method_43470(menu.disabled().get(i).displayName() + reason), button -> {
            });
            waiting.field_22763 = false;
        }
        addSlot(slot, left, top, class_2561.method_43470("Close"), button -> method_25419());
    }

    private class_4185 addSlot(int slot, int left, int top, class_2561 label, class_4185.class_4241 onPress) {
        int x = left + (slot % 2) * (BUTTON_WIDTH + GAP);
        int y = top + (slot / 2) * (BUTTON_HEIGHT + GAP);
        return method_37063(class_4185.method_46430(label, onPress).method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
    }

    /** Closed first, so a panel the server opens in reply is not closed with the menu. */
    private void choose(String interactionId) {
        method_25419();
        if (ClientPlayNetworking.canSend(InteractionChoicePayload.ID)) {
            ClientPlayNetworking.send(new InteractionChoicePayload(menu.companionId(), interactionId));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
