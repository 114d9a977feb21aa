package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.CoreCompaionMod;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;

/**
 * Guided, player-facing set-up assistance for local Ollama inference.
 *
 * <p>When Ollama cannot be reached, this shows an actionable, copy-paste checklist covering
 * the three set-up steps (install the runtime, pull the model, start the server).
 *
 * <p>Shown per player and then suppressed for a cooldown so a player who has already read it
 * is not nagged on every line.
 */
public final class OllamaSetupNotice {

    /** Re-show the checklist at most once per this window, per player. */
    private static final long RESHOW_COOLDOWN_MILLIS = 5L * 60L * 1000L;

    /**
     * Maps each player UUID to the earliest wall-clock millis at which the checklist may show
     * again. The window is 5 × 60 × 1000 = 300000 ms. Entries are removed only by clearForPlayer.
     */
    private static final Map<UUID, Long> NEXT_SHOW_AT = new ConcurrentHashMap<>();

    private static final String RULE = "━━━━━━━━━━━━━━━━━━━━━━━━";

    private OllamaSetupNotice() {
    }

    /**
     * True when {@code failure} is (or wraps) the "could not reach / is Ollama running" error,
     * rather than a genuine model or generation problem.
     */
    public static boolean isUnreachable(Throwable failure) {
        // No failure means nothing to classify, so the checklist is never triggered.
        if (failure == null) {
            return false;
        }
        // Classification is by message text alone. Any failure message that should bring up the
        // checklist must keep one of these phrases. OpenAiClient's "could not reach" is one of
        // them. Locale.ROOT keeps lower-casing independent of the server's locale.
        String text = CoreCompaionResponder.readableFailure(failure).toLowerCase(Locale.ROOT);
        return text.contains("is ollama running")
                || text.contains("could not reach")
                || text.contains("connection refused")
                || text.contains("connectexception")
                || text.contains("failed to connect");
    }

    /**
     * If {@code failure} indicates Ollama is unreachable, shows the guided set-up checklist to
     * {@code player} (subject to the per-player cooldown). Returns {@code true} when the failure
     * was recognised as unreachable.
     */
    public static boolean notifyIfUnreachable(class_3222 player, Throwable failure) {
        // A true result means the failure was recognised as unreachable. It stays true even when
        // the cooldown stops show() from sending anything.
        if (player == null || !isUnreachable(failure)) {
            return false;
        }
        show(player);
        return true;
    }

    /** Shows the guided checklist to a player, rate-limited per player. */
    public static void show(class_3222 player) {
        // Early exits record no timestamp, so a skipped call does not start the cooldown.
        if (player == null || player.method_14239()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long nextAt = NEXT_SHOW_AT.get(player.method_5667());
        // A call at exactly nextAt is allowed through. Example: shown at t, it is suppressed until
        // t + 300000.
        if (nextAt != null && now < nextAt) {
            return;
        }
        // The cooldown starts before any message is sent, so it counts from this showing.
        NEXT_SHOW_AT.put(player.method_5667(), now + RESHOW_COOLDOWN_MILLIS);

        // Name and model are read from config at each showing, not cached here.
        String companion = CoreCompaionMod.config().companionName();
        String model = CoreCompaionMod.config().model();
        // The copyable command names the configured model verbatim.
        String pullCommand = "ollama pull " + model;

        player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
        player.method_7353(
                class_2561.method_43470("⚠ CoreCompanion — AI setup needed").method_27695(class_124.field_1065, class_124.field_1067),
                false);
        player.method_7353(
                class_2561.method_43470(companion + "'s chat and reactions run on a local AI (Ollama). "
                                + "It isn't reachable yet, so she'll stay quiet until it's running.")
                        .method_27692(class_124.field_1080),
                false);
        // An empty line used as a spacer between the header and the steps.
        player.method_7353(class_2561.method_43473(), false);

        player.method_7353(
                class_2561.method_43470("1. Install Ollama").method_27695(class_124.field_1075, class_124.field_1067),
                false);
        player.method_7353(
                class_2561.method_43470("   Get it free at ").method_27692(class_124.field_1068)
                        .method_10852(link("https://ollama.com", "https://ollama.com")),
                false);

        player.method_7353(
                class_2561.method_43470("2. Get " + companion + "'s model").method_27695(class_124.field_1075, class_124.field_1067),
                false);
        player.method_7353(
                class_2561.method_43470("   In a terminal, run ").method_27692(class_124.field_1068)
                        .method_10852(copyable(pullCommand)),
                false);

        player.method_7353(
                class_2561.method_43470("3. Start it").method_27695(class_124.field_1075, class_124.field_1067),
                false);
        player.method_7353(
                class_2561.method_43470("   Run ").method_27692(class_124.field_1068)
                        .method_10852(copyable("ollama serve"))
                        .method_10852(class_2561.method_43470(", then rejoin the world.").method_27692(class_124.field_1068)),
                false);

        player.method_7353(class_2561.method_43473(), false);
        player.method_7353(
                class_2561.method_43470("Everything else — following, mining, building — works without it.")
                        .method_27695(class_124.field_1063, class_124.field_1056),
                false);
        player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
    }

    /** A clickable, underlined link that opens externally plus a hover hint. */
    private static class_2561 link(String label, String url) {
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1078)
                .method_30938(true)
                .method_10958(new class_2558.class_10608(URI.create(url)))
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Open in browser"))));
    }

    /** Command chip: clicking copies the command to the clipboard. */
    private static class_2561 copyable(String command) {
        return class_2561.method_43470(command).method_27694(style -> style
                .method_10977(class_124.field_1060)
                .method_10958(new class_2558.class_10606(command))
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Click to copy"))));
    }

    /** Forgets the per-player cooldown, allowing the checklist to show again immediately. */
    public static void clearForPlayer(UUID playerId) {
        // Removing an id that has no entry does nothing.
        NEXT_SHOW_AT.remove(playerId);
    }
}
