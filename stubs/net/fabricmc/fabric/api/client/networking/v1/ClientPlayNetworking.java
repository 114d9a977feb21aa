// Stand-in for Fabric API's ClientPlayNetworking, working inside one process: send(payload) hands the payload
// to the server receiver for its id, with the client's server player as the context's player.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) {
        return RECEIVERS.containsKey(id);
    }

    /** True when a client player is connected and the server has a receiver for this id. */
    public static boolean canSend(class_8710.class_9154<?> id) {
        return ServerPlayNetworking.getClientPlayer() != null && ServerPlayNetworking.hasReceiver(id);
    }

    public static void send(class_8710 payload) {
        ServerPlayNetworking.receive(ServerPlayNetworking.getClientPlayer(), payload);
    }

    /** Delivers a server-sent payload to the client receiver for its id, through the client's executor. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        class_310 client = class_310.method_1551();
        Context context = new Context() {
            @Override
            public class_310 client() { return client; }

            @Override
            public PacketSender responseSender() { return ClientPlayNetworking::send; }
        };
        client.execute(() -> handler.receive(payload, context));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        PacketSender responseSender();
    }
}
