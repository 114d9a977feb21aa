package com.rentaren.corecompaion.client.gui;

import com.rentaren.corecompaion.network.InteractionChoicePayload;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * A read-only companion panel (job board, structures, action queue, relationship): a title, text
 * lines, a button per action (label to interaction id, sent for companionId) and Close.
 */
public class CompanionPanelScreen extends class_437 {
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LINE_HEIGHT = 10;

    private final List<String> lines;
    private final int companionId;
    private final Map<String, String> actions;

    public CompanionPanelScreen(String title, List<String> lines, int companionId, Map<String, String> actions) {
        super(class_2561.method_43470(title));
        this.lines = List.copyOf(lines);
        this.companionId = companionId;
        this.actions = actions;
    }

    public CompanionPanelScreen(String title, List<String> lines) {
        this(title, lines, -1, Map.of());
    }

    /** The panel's text, one entry per drawn line. */
    public List<String> lines() {
        return lines;
    }

    @Override
    protected void method_25426() {
        int count = actions.size() + 1;
        int x = field_22789 / 2 - (count * (BUTTON_WIDTH + 4) - 4) / 2;
        int y = Math.min(field_22790 - BUTTON_HEIGHT - 8, 32 + lines.size() * LINE_HEIGHT + 8);
        for (Map.Entry<String, String> action : actions.entrySet()) {
            method_37063(class_4185.method_46430(class_2561.method_43470(action.getKey()), button -> choose(action.getValue()))
                    .method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
            x += BUTTON_WIDTH + 4;
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
                .method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
    }

    private void choose(String interactionId) {
        method_25419();
        if (ClientPlayNetworking.canSend(InteractionChoicePayload.ID)) {
            ClientPlayNetworking.send(new InteractionChoicePayload(companionId, interactionId));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
