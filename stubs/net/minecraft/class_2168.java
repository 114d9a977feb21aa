// Stand-in for net.minecraft.server.command.ServerCommandSource: who runs a command, at which permission level (the
// console 4); replies go to the player.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final Consumer<String> console;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 player, Consumer<String> console) {
        this(server, player, console, 4);
    }

    public class_2168(MinecraftServer server, class_3222 player, Consumer<String> console, int level) {
        this.server = server;
        this.player = player;
        this.console = console;
        this.level = level;
    }

    public class_3222 method_44023() { return player; }
    public class_3222 method_9207() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (player == null) throw new com.mojang.brigadier.exceptions.CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    public class_1297 method_9228() { return player; }
    public MinecraftServer method_9211() { return server; }
    /**
     * The world follows the player, else the server's overworld, where the game stores it in the
     * source itself.
     */
    public class_3218 method_9225() { return player != null ? player.method_51469() : server.method_30002(); }
    public boolean method_9259(int level) { return this.level >= level; }

    public void method_9213(class_2561 message) { send(message); }
    /**
     * broadcastToOps is ignored; no other operator is told.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) { send(message.get()); }

    private void send(class_2561 message) {
        if (player != null) player.method_7353(message, false);
        else console.accept(message.getString());
    }
}
