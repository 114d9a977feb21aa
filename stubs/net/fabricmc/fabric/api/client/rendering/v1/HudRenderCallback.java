// Stand-in for Fabric API's HudRenderCallback. The drawing context is reduced to text output (the host has
// no screen): listeners call drawContext.drawText(...) and the host collects or prints the lines.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = Event.create(listeners -> (drawContext, tickDelta) -> {
        for (HudRenderCallback listener : listeners) listener.onHudRender(drawContext, tickDelta);
    });

    void onHudRender(HudText drawContext, float tickDelta);

    @FunctionalInterface
    interface HudText {
        void drawText(String text, int x, int y, int color);
    }
}
