/*
 * Binds the voice-ask key (V by default) and routes SpeakPayload text from the server to
 * CompanionTtsService.speak. On every client tick it turns key presses into recording toggles.
 */
package com.rentaren.corecompaion.client.voice;

import com.rentaren.corecompaion.network.SpeakPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public final class CoreCompaionVoiceClient {
    private static class_304 voiceAskKey;

    private CoreCompaionVoiceClient() {
    }

    public static void register() {
        voiceAskKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.core_compaion.voice_ask",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V,
                "category.core_compaion"
        ));

        ClientPlayNetworking.registerGlobalReceiver(SpeakPayload.ID,
                (payload, context) -> CompanionTtsService.speak(payload.text()));
        ClientTickEvents.END_CLIENT_TICK.register(CoreCompaionVoiceClient::tick);
    }

    private static void tick(class_310 client) {
        // Each queued press toggles once, so two presses in one tick start and then stop a
        // recording. Presses are drained even while field_1724 is null or field_1755 is set.
        while (voiceAskKey.method_1436()) {
            if (client.field_1724 != null && client.field_1755 == null) {
                VoiceInputController.toggle(client);
            }
        }
    }
}
