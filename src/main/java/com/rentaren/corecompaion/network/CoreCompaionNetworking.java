package com.rentaren.corecompaion.network;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.HandholdRuntimeState;
import com.rentaren.corecompaion.entity.HoldBreakReason;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.memory.VisionContextStore;
import com.rentaren.corecompaion.ollama.CoreCompaionResponder;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Server side of the mod's payloads: the C2S receivers and the S2C sends. Every send is skipped
 * for a player whose client cannot take that payload (no mod or no receiver).
 */
public final class CoreCompaionNetworking {
    private static final int MAX_VOICE_CHARS = 500;
    private static final int MAX_VISION_CHARS = 900;
    /** The last status sent to each owner, so the 20-tick status sync only sends changes. */
    private static final Map<UUID, CompanionStatusPayload> LAST_STATUS = new ConcurrentHashMap<>();

    private CoreCompaionNetworking() {
    }

    /** Call once from mod init: registers the receivers for everything the client sends. */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(VoiceAskPayload.ID, (payload, context) -> {
            String question = clean(payload.transcript(), MAX_VOICE_CHARS);
            if (question.isEmpty()) {
                return;
            }
            class_3222 player = context.player();
            player.method_7353(class_2561.method_43470("You (voice): " + question), false);
            CoreCompaionResponder.ask(player, question, true);
        });
        ServerPlayNetworking.registerGlobalReceiver(VisionContextPayload.ID,
                (payload, context) -> VisionContextStore.update(context.player(), clean(payload.summary(), MAX_VISION_CHARS)));
        ServerPlayNetworking.registerGlobalReceiver(InteractionChoicePayload.ID, (payload, context) -> {
            if (payload.interactionId() != null && !payload.interactionId().isBlank()) {
                InteractionHandler.handleChoice(context.player(), payload.companionId(), payload.interactionId());
            }
        });
    }

    public static void sendCompanionSpeech(class_3222 player, String text) {
        if (text != null && !text.isBlank()) {
            send(player, new SpeakPayload(text));
        }
    }

    /** The full hold snapshot goes to every client that sees the companion, and to the owner. */
    public static void sendHandholdState(CompanionEntity companion) {
        HandholdRuntimeState state = companion.getHandholdRuntimeState();
        sendToWatchers(companion, companion.getOwner(), new HandholdStatePayload(companion.method_5628(),
                companion.getHandHoldingOwnerId(), state.phase().ordinal(), state.leftHanded(), state.recovering(), state.tension()));
    }

    public static void sendHandholdBreak(CompanionEntity companion, class_3222 owner, HoldBreakReason reason) {
        HoldBreakReason sent = reason == null ? HoldBreakReason.USER : reason;
        sendToWatchers(companion, owner, new HandholdBreakPayload(companion.method_5628(), sent.ordinal()));
    }

    public static void sendCompanionEmoteEnded(CompanionEntity companion) {
        sendToWatchers(companion, null, new EmoteEndedPayload(companion.method_5628()));
    }

    /** The status line is the owner's HUD; it is sent only when it changed. */
    public static void sendCompanionStatus(CompanionEntity companion, CompanionStatusPayload payload) {
        class_3222 owner = companion.getOwner();
        if (owner == null || !CoreCompaionMod.config().companionStatusHudEnabled()
                || !ServerPlayNetworking.canSend(owner, CompanionStatusPayload.ID)) {
            return;
        }
        if (!payload.equals(LAST_STATUS.put(owner.method_5667(), payload))) {
            ServerPlayNetworking.send(owner, payload);
        }
    }

    /** The path overlay is a debug view for the companion's owner. */
    public static void sendPathSync(CompanionEntity companion, CompanionPathSyncPayload payload) {
        class_3222 owner = companion.getOwner();
        if (owner != null) {
            send(owner, payload);
        }
    }

    public static void sendJobBoard(class_3222 player, JobBoardPayload payload) {
        send(player, payload);
    }

    public static void sendStructureBrowser(class_3222 player, StructureBrowserPayload payload) {
        send(player, payload);
    }

    public static void sendActionQueuePanel(class_3222 player, ActionQueuePanelPayload payload) {
        send(player, payload);
    }

    public static void sendRelationshipPanel(class_3222 player, RelationshipPanelPayload payload) {
        send(player, payload);
    }

    public static void clearForPlayer(UUID playerId) {
        if (playerId != null) {
            LAST_STATUS.remove(playerId);
        }
    }

    private static void send(class_3222 player, class_8710 payload) {
        if (player != null && ServerPlayNetworking.canSend(player, payload.method_56479())) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    private static void sendToWatchers(CompanionEntity companion, class_3222 extra, class_8710 payload) {
        if (companion.method_37908().method_8608()) {
            return;
        }
        Set<class_3222> recipients = new LinkedHashSet<>(PlayerLookup.tracking(companion));
        if (extra != null) {
            recipients.add(extra);
        }
        recipients.forEach(player -> send(player, payload));
    }

    /** One line, trimmed and capped, as the client already sends it; a modified client gets no more. */
    private static String clean(String text, int maxChars) {
        String line = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        return line.length() > maxChars ? line.substring(0, maxChars).trim() : line;
    }
}
