package com.rentaren.corecompaion.client;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.client.render.CompanionPathRenderer;
import com.rentaren.corecompaion.network.CompanionStatusPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;

/**
 * The owner's status lines in the top-left corner: the companion's job and queue, the last
 * outcome, the latest event, then the path debug lines when the overlay sends any.
 */
public final class CompanionStatusHud {
    private static final int COLOR = 0xFFE0E0E0;
    private static volatile CompanionStatusPayload latest;

    private CompanionStatusHud() {
    }

    public static void register() {
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> {
            int y = 4;
            for (String line : lines()) {
                drawContext.drawText(line, 4, y, COLOR);
                y += 10;
            }
        });
    }

    public static void apply(CompanionStatusPayload payload) {
        latest = payload;
    }

    public static void clear() {
        latest = null;
    }

    /** Empty when the HUD is off, no status arrived, or the companion is not in the client's world. */
    static List<String> lines() {
        CompanionStatusPayload status = latest;
        class_310 client = class_310.method_1551();
        if (status == null || CoreCompaionMod.config() == null || !CoreCompaionMod.config().companionStatusHudEnabled()
                || client.field_1687 == null || client.field_1687.method_8469(status.companionId()) == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        lines.add(status.queue().isBlank() ? status.job() : status.job() + " | " + status.queue());
        if (!status.lastOutcome().isBlank()) {
            lines.add(status.lastOutcome());
        }
        if (!status.recentEvent().isBlank()) {
            lines.add(status.recentEvent());
        }
        lines.addAll(CompanionPathRenderer.debugLinesFor(status.companionId()));
        return lines;
    }
}
