// Stand-in for Fabric API's ServerPlayNetworking, working inside one process: send(player, payload) hands the
// payload straight to the client receiver registered for its id. The host names the client's player with
// setClientPlayer (while it is unset, every player counts as the client's).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile class_3222 clientPlayer;

    private ServerPlayNetworking() {
    }

    /** Host hook: the server player that stands for the local client (null when none is connected). */
    public static void setClientPlayer(class_3222 player) {
        clientPlayer = player;
    }

    public static class_3222 getClientPlayer() {
        return clientPlayer;
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) {
        return RECEIVERS.containsKey(id);
    }

    /** True when the player is the client's and the client has a receiver for this id. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return isClient(player) && ClientPlayNetworking.hasReceiver(id);
    }

    public static void send(class_3222 player, class_8710 payload) {
        if (isClient(player)) ClientPlayNetworking.receive(payload);
    }

    public static PacketSender getSender(class_3222 player) {
        return payload -> send(player, payload);
    }

    /**
     * Delivers a client-sent payload to the server receiver for its id, on the server thread (queued with
     * server.execute, as a received packet would be); false when there is no receiver.
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(class_3222 player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null || player == null) return false;
        Context context = new Context() {
            @Override
            public class_3222 player() { return player; }

            @Override
            public MinecraftServer server() { return player.method_5682(); }

            @Override
            public PacketSender responseSender() { return getSender(player); }
        };
        MinecraftServer server = player.method_5682();
        if (server == null) handler.receive(payload, context);
        else server.execute(() -> handler.receive(payload, context));
        return true;
    }

    private static boolean isClient(class_3222 player) {
        class_3222 client = clientPlayer;
        return player != null && (client == null || client == player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();

        PacketSender responseSender();
    }
}
