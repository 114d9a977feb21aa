/*
 * Sets up the companion mod on the client: the voice, vision, path overlay and status HUD hooks, a
 * GeckoLib renderer for the companion entity, and one receiver for each server payload. Most
 * receivers store the payload in a client-side state holder that renderers and the HUD read later.
 * The job board, structure, action queue, relationship and interaction menu payloads become
 * screens, opened only when field_1724 is set. On disconnect, the holders these receivers fill are
 * cleared, together with CompanionGeoModel.
 */
package com.rentaren.corecompaion.client;

import com.rentaren.corecompaion.client.emote.ClientEmoteState;
import com.rentaren.corecompaion.client.gui.CompanionPanelScreen;
import com.rentaren.corecompaion.client.gui.InteractionMenuScreen;
import com.rentaren.corecompaion.client.render.CompanionGeoModel;
import com.rentaren.corecompaion.client.render.CompanionPathRenderer;
import com.rentaren.corecompaion.client.render.HandHoldingAlignment;
import com.rentaren.corecompaion.client.render.HandHoldingClientState;
import com.rentaren.corecompaion.client.vision.CoreCompaionVisionClient;
import com.rentaren.corecompaion.client.voice.CoreCompaionVoiceClient;
import com.rentaren.corecompaion.entity.ModEntities;
import com.rentaren.corecompaion.network.ActionQueuePanelPayload;
import com.rentaren.corecompaion.network.CompanionPathSyncPayload;
import com.rentaren.corecompaion.network.CompanionStatusPayload;
import com.rentaren.corecompaion.network.EmoteEndedPayload;
import com.rentaren.corecompaion.network.EmoteSyncPayload;
import com.rentaren.corecompaion.network.HandholdBreakPayload;
import com.rentaren.corecompaion.network.HandholdStatePayload;
import com.rentaren.corecompaion.network.JobBoardPayload;
import com.rentaren.corecompaion.network.OpenInteractionMenuPayload;
import com.rentaren.corecompaion.network.RelationshipPanelPayload;
import com.rentaren.corecompaion.network.StructureBrowserPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_310;
import net.minecraft.class_437;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Client entry point: keys, receivers, the companion renderer, screens, HUD and disconnect clean-up. */
public final class CoreCompaionClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        CoreCompaionVoiceClient.register();
        CoreCompaionVisionClient.register();
        CompanionPathRenderer.register();
        CompanionStatusHud.register();
        // The skin comes from CompanionGeoModel.getTextureResource (CompanionSkinTextures).
        EntityRendererRegistry.register(ModEntities.COMPANION, () -> new GeoEntityRenderer<>(new CompanionGeoModel()));

        ClientPlayNetworking.registerGlobalReceiver(CompanionPathSyncPayload.ID, (payload, context) -> CompanionPathRenderer.apply(payload));
        ClientPlayNetworking.registerGlobalReceiver(CompanionStatusPayload.ID, (payload, context) -> CompanionStatusHud.apply(payload));
        ClientPlayNetworking.registerGlobalReceiver(EmoteSyncPayload.ID, (payload, context) -> ClientEmoteState.apply(payload));
        // Removes the emote at once instead of waiting for its duration to lapse.
        ClientPlayNetworking.registerGlobalReceiver(EmoteEndedPayload.ID, (payload, context) -> ClientEmoteState.end(payload.companionId()));
        ClientPlayNetworking.registerGlobalReceiver(HandholdStatePayload.ID, (payload, context) -> HandHoldingClientState.apply(payload));
        // A break clears both the hand-holding state and the alignment for that companion, so
        // neither keeps the pair joined.
        ClientPlayNetworking.registerGlobalReceiver(HandholdBreakPayload.ID, (payload, context) -> {
            HandHoldingClientState.clear(payload.companionId());
            HandHoldingAlignment.clear(payload.companionId());
        });
        ClientPlayNetworking.registerGlobalReceiver(OpenInteractionMenuPayload.ID,
                (payload, context) -> open(context.client(), new InteractionMenuScreen(payload)));
        ClientPlayNetworking.registerGlobalReceiver(JobBoardPayload.ID, (payload, context) ->
                open(context.client(), new CompanionPanelScreen(payload.companionName() + " - Job Board", payload.lines())));
        // An empty list becomes a single placeholder line, so the panel is never blank.
        ClientPlayNetworking.registerGlobalReceiver(StructureBrowserPayload.ID, (payload, context) ->
                open(context.client(), new CompanionPanelScreen(payload.companionName() + " - Structures",
                        payload.templateSummaries().isEmpty() ? List.of("No structure templates.") : payload.templateSummaries())));
        ClientPlayNetworking.registerGlobalReceiver(ActionQueuePanelPayload.ID, (payload, context) -> open(context.client(), actionQueuePanel(payload)));
        ClientPlayNetworking.registerGlobalReceiver(RelationshipPanelPayload.ID, (payload, context) -> open(context.client(), relationshipPanel(payload)));

        // Clears the stored client state so nothing from this connection carries into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            CompanionPathRenderer.clearAll();
            CompanionGeoModel.clearAll();
            HandHoldingAlignment.clearAll();
            HandHoldingClientState.clearAll();
            ClientEmoteState.clearAll();
            CompanionStatusHud.clear();
        });
    }

    private static void open(class_310 client, class_437 screen) {
        // When field_1724 is null the payload is dropped and no screen opens.
        if (client.field_1724 != null) {
            client.method_1507(screen);
        }
    }

    private static CompanionPanelScreen actionQueuePanel(ActionQueuePanelPayload payload) {
        // Keys are button labels and values are the action ids given to the panel with the
        // companion id; LinkedHashMap keeps the buttons in this order.
        Map<String, String> actions = new LinkedHashMap<>();
        actions.put("Stop Action", "stop_action");
        actions.put("Clear Queue", "clear_queue");
        actions.put("Refresh", "action_queue_panel");
        // A blank queue shows as "empty" and a blank outcome as "none".
        return new CompanionPanelScreen(payload.companionName() + " - Action Queue", List.of(
                "Current: " + payload.currentJob(),
                "Queue: " + (payload.queueLine().isBlank() ? "empty" : payload.queueLine()),
                "Last: " + (payload.lastOutcome().isBlank() ? "none" : payload.lastOutcome())),
                payload.companionId(), actions);
    }

    private static CompanionPanelScreen relationshipPanel(RelationshipPanelPayload payload) {
        List<String> lines = new ArrayList<>();
        lines.add("Level: " + payload.levelLabel() + " (" + payload.interactionCount() + " interactions)");
        // A blank next-level label is read as the top level having been reached.
        lines.add(payload.nextLevelLabel().isBlank()
                ? "Highest level reached."
                : "Next: " + payload.nextLevelLabel() + " in " + payload.interactionsUntilNext() + " interactions");
        section(lines, "Recent:", payload.recentEvents());
        section(lines, "Unlocked:", payload.unlocked());
        section(lines, "Next unlocks:", payload.nextUnlocks());
        return new CompanionPanelScreen(payload.companionName() + " - Relationship", lines);
    }

    /**
     * A section with no entries adds nothing, not even its heading; each entry is indented two
     * spaces beneath its heading.
     */
    private static void section(List<String> lines, String heading, List<String> entries) {
        if (!entries.isEmpty()) {
            lines.add(heading);
            entries.forEach(entry -> lines.add("  " + entry));
        }
    }
}
