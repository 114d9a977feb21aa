// Console host: does what the Fabric loader and the game do for this mod — runs its entrypoints, starts a server with
// one laid-out world and a bare nether, joins one player, and drives it from text lines. main() reads standard input at
// 20 ticks a second; tests drive the same handle in-process with start(runDir), type(line) and tick(n).
package host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

public final class GameHost {
    public static final String PLAYER_NAME = System.getProperty("corecompaion.playerName", "Player");
    /** The player's command permission level: 4, the host of a single-player world with cheats on; 0 for no operator rights. */
    private static final int PERMISSION_LEVEL = Integer.getInteger("corecompaion.permissionLevel", 4);
    private static final int TICKS_AFTER_LINE = 5;
    private static final String HOST_LINES = ":tick N, :time day|night, :key NAME, :use [held|block], :attack, :click N, :shiftclick N, :look X Y Z, :tp X Y Z, :give ITEM [N] [off], :hurt SOURCE AMOUNT, :world nether|overworld, :quit";
    private static final String CONFIG_DIR_GIVEN = System.getProperty("corecompaion.configDir");
    private static boolean initialized;

    private final Path runDir;
    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 world;
    private final class_3222 player;
    private final class_310 client = class_310.method_1551();
    private final class_2168 source;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final List<String> captured = new ArrayList<>();
    private String shownScreen = "";
    private String shownHud = "";
    private int shownOverlaySegments;
    private final java.util.Set<String> renderFailures = new java.util.HashSet<>();
    private class_1703 shownHandler;
    private int sleptTicks;
    private boolean stopped;

    private GameHost(Path runDir, PrintStream out) throws IOException {
        this.runDir = runDir.toAbsolutePath().normalize();
        this.out = out;
        System.setProperty("corecompaion.gameDir", this.runDir.toString());
        if (CONFIG_DIR_GIVEN == null) System.setProperty("corecompaion.configDir", this.runDir.resolve("config").toString());
        Files.createDirectories(this.runDir);
        HostMobs.bootstrap();
        if (!initialized) {
            initialized = true;
            modelserver.ModelServer.startIfConfigured();
            runEntrypoints();
        }

        world = new class_3218(server, class_1937.field_25179);
        server.addWorld(world);
        WorldLayout.build(world);
        class_3218 nether = new class_3218(server, class_1937.field_25180);
        server.addWorld(nether);
        WorldLayout.buildNether(nether);
        if (!loadEntities()) WorldLayout.spawnMobs(world);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {}, class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        player = new class_3222(server, world, PLAYER_NAME);
        player.method_5826(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)));
        player.method_5808(WorldLayout.SPAWN.method_10263() + 0.5, WorldLayout.SPAWN.method_10264(), WorldLayout.SPAWN.method_10260() + 0.5, 180.0F, 0.0F);
        player.setMessageListener((text, overlay) -> emit((overlay ? "[action bar] " : "[chat] ") + text.getString()));
        source = new class_2168(server, player, text -> emit("[console] " + text), PERMISSION_LEVEL);
        world.method_8649(player);
        server.method_3760().add(player);
        ServerPlayNetworking.setClientPlayer(player);
        client.setClientThread(Thread.currentThread());
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(client.field_1687, PLAYER_NAME);
        client.field_1724.method_5826(player.method_5667());
        syncClientPlayer();
        emit("[host] core_compaion console host: " + PLAYER_NAME + " joined at 0 64 0 (day). Type /commands, chat text, or " + HOST_LINES);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, ServerPlayNetworking.getSender(player), server);
    }

    /** Starts a host whose game dir (saves, config unless -Dcorecompaion.configDir is given) is runDir; output goes to stdout. */
    public static GameHost start(Path runDir) { return start(runDir, System.out); }

    public static GameHost start(Path runDir, PrintStream out) {
        try {
            return new GameHost(runDir, out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public MinecraftServer server() { return server; }
    public class_3218 world() { return world; }
    public class_3222 player() { return player; }
    public class_310 client() { return client; }
    public CommandDispatcher<class_2168> dispatcher() { return dispatcher; }

    /** Handles one line, then ticks (N ticks for ":tick N", else a few); returns what was printed meanwhile. */
    public List<String> type(String line) {
        synchronized (captured) { captured.clear(); }
        int ticks = handleLine(line);
        if (!stopped) tick(ticks < 0 ? TICKS_AFTER_LINE : ticks);
        synchronized (captured) { List<String> lines = new ArrayList<>(captured); captured.clear(); return lines; }
    }

    public void tick(int n) { for (int i = 0; i < n && !stopped; i++) tickOnce(); }

    /**
     * Runs the line: "/..." a command, ":..." a host line, anything else chat (echoed, then CHAT_MESSAGE). Returns the ticks the line asks for
     * (":tick N"), or -1.
     */
    int handleLine(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || stopped) return -1;
        if (line.startsWith("/")) runCommand(line.substring(1));
        else if (line.startsWith(":")) return hostLine(line.substring(1).strip().split("\\s+"));
        else {
            player.method_7353(class_2561.method_43470("<" + PLAYER_NAME + "> " + line), false);
            ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(class_2561.method_43470(line)), player, new class_2556.class_7602(player.method_5476()));
        }
        return -1;
    }

    private void runCommand(String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            player.method_7353(class_2561.method_43470(e.getRawMessage().getString()), false);
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                player.method_7353(class_2561.method_43470((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor)
                        + e.getInput().substring(cursor) + "<--[HERE]"), false);
            }
        } catch (RuntimeException e) {
            player.method_7353(class_2561.method_43470("An unexpected error occurred trying to execute that command"), false);
            e.printStackTrace();
        }
    }

    private int hostLine(String[] words) {
        try {
            switch (words[0]) {
                case "tick" -> { return Math.max(0, Integer.parseInt(words[1])); }
                case "time" -> {
                    boolean night = words[1].equalsIgnoreCase("night");
                    world.method_29199(night ? 13000 : 1000);
                    emit("[host] time set to " + (night ? "night" : "day"));
                }
                case "key" -> pressKey(words[1]);
                case "use" -> {
                    if (words.length > 1 && words[1].equals("block")) useBlock();
                    else if (words.length == 1 || words[1].equals("held")) useCompanion(words.length > 1);
                    else emit("[host] use what? :use, :use held or :use block");
                }
                case "attack" -> attack();
                case "click" -> click(Integer.parseInt(words[1]));
                case "shiftclick" -> shiftClick(Integer.parseInt(words[1]));
                case "look" -> look(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                case "tp" -> teleport(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                case "give" -> give(words);
                case "hurt" -> hurt(words[1], Float.parseFloat(words[2]));
                case "world" -> changeWorld(words[1]);
                case "quit" -> stop();
                default -> emit("[host] unknown host line; use " + HOST_LINES);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            emit("[host] missing or bad argument; use " + HOST_LINES);
        }
        return -1;
    }

    private void pressKey(String name) {
        for (class_304 key : KeyBindingHelper.getKeyBindings()) {
            if (key.method_1431().toLowerCase().contains(name.toLowerCase())) {
                key.press();
                emit("[host] pressed " + key.method_1431());
                return;
            }
        }
        emit("[host] no key binding matches " + name);
    }

    /**
     * The player uses the nearest mob within 8 blocks that is neither an animal nor hostile: with an empty main hand, or
     * (held) with what the hands hold, the off hand when the main hand's use is not taken (as the game does).
     */
    private void useCompanion(boolean held) {
        class_1314 nearest = null;
        // Unlike the game, which uses the mob under the crosshair, this picks the nearest matching
        // mob within 8 blocks, wherever the player is looking.
        for (class_1314 mob : player.method_51469().method_8390(class_1314.class, player.method_5829().method_1014(8.0), m -> !(m instanceof class_1429) && !(m instanceof class_1588))) {
            if (nearest == null || mob.method_5858(player) < nearest.method_5858(player)) nearest = mob;
        }
        if (nearest == null) { emit("[host] no companion within 8 blocks"); return; }
        if (!held && !selectEmptyHotbarSlot()) { emit("[host] no empty hotbar slot to use it with"); return; }
        class_1269 result = nearest.method_5688(player, class_1268.field_5808);
        if (held && !result.method_23665()) result = nearest.method_5688(player, class_1268.field_5810);
        emit("[host] used " + nearest.method_5476().getString() + ": " + result);
    }

    /** Left click: hits (1 damage) the first entity on the look line within reach, else breaks the looked-at block. */
    private void attack() {
        class_3218 world = player.method_51469();
        // Entities on the look line are hit out to 4.5 blocks, the game's block reach, where the
        // game's own entity reach is 3 blocks.
        class_239 hit = player.method_5745(4.5, 0.0F, false);
        class_243 eye = player.method_33571(), dir = player.method_5720();
        double reach = hit.method_17783() == class_239.class_240.field_1332 ? eye.method_1022(hit.method_17784()) : 4.5;
        for (double t = 0; t <= reach; t += 0.1) {
            class_243 p = eye.method_1019(dir.method_1021(t));
            for (class_1297 e : world.method_8390(class_1297.class, new class_238(p, p).method_1014(0.05), e -> e != player && e.method_5805() && e.method_5829().method_1006(p))) {
                emit("[host] attacked " + e.method_5476().getString());
                // A PASS result deals a flat 1 damage, where the game takes the damage from the
                // attack attribute and the held weapon and adds the attack cooldown, criticals and
                // knockback.
                if (AttackEntityCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, e, new class_3966(e, p)) == class_1269.field_5811) e.method_64397(world, class_1282.attack(player), 1.0F);
                return;
            }
        }
        if (!(hit instanceof class_3965 block) || hit.method_17783() != class_239.class_240.field_1332) { emit("[host] nothing within reach to attack"); return; }
        class_2338 pos = block.method_17777();
        class_2680 state = world.method_8320(pos);
        class_2586 be = world.method_8321(pos);
        // The block breaks at once, with none of the mining time the game spends on a block in
        // survival.
        world.method_8651(pos, true, player, 512);
        emit("[host] broke " + class_7923.field_41175.method_10221(state.method_26204()) + " at " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260());
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, be);
    }

    /** Selects the first empty hotbar slot unless the main hand is empty; false when none is. */
    private boolean selectEmptyHotbarSlot() {
        for (int slot = 0; slot < 9 && !player.method_6047().method_7960(); slot++) player.method_31548().setSelectedSlot(slot);
        return player.method_6047().method_7960();
    }

    /**
     * Right click on the looked-at block, main hand then off hand until one is taken (as the game does): UseBlockCallback,
     * then the block's own use (a bed, main hand only), then the held item's (a block item places its block at the face).
     */
    private void useBlock() {
        class_3218 world = player.method_51469();
        class_239 hit = player.method_5745(4.5, 0.0F, false);
        if (!(hit instanceof class_3965 block) || hit.method_17783() != class_239.class_240.field_1332) { emit("[host] no block within reach to use"); return; }
        for (class_1268 hand : class_1268.values()) {
            class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, world, hand, block);
            if (result == class_1269.field_5811) result = useBlockWith(hand, block);
            if (result != class_1269.field_5811) return;
        }
        class_2338 pos = block.method_17777();
        emit("[host] used " + class_7923.field_41175.method_10221(world.method_8320(pos).method_26204()) + " at " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + ": nothing happens");
    }

    private class_1269 useBlockWith(class_1268 hand, class_3965 hit) {
        class_3218 world = player.method_51469();
        class_2680 state = world.method_8320(hit.method_17777());
        if (hand == class_1268.field_5808 && state.method_26204() instanceof class_2244) return lieDown(hit.method_17777(), state);
        class_1799 stack = player.method_5998(hand);
        if (!(stack.method_7909() instanceof class_1747 item)) return class_1269.field_5811;
        class_2338 at = hit.method_17777().method_10093(hit.method_17780());
        if (!world.method_8320(at).method_26215() || !world.method_8390(class_1309.class, new class_238(at), e -> true).isEmpty()) {
            emit("[host] cannot place " + stack.method_7909() + " at " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
            return class_1269.field_5814;
        }
        // The block's default state is placed, where the game's block item asks the block for a
        // placement state from the click, so facing and similar properties are not set here.
        world.method_8652(at, item.method_7711().method_9564(), 11);
        if (!player.method_31549().field_7477) stack.method_7934(1);
        emit("[host] placed " + item + " at " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
        return class_1269.field_52422;
    }

    /** The bed's use: the player lies down in its head half at night, unless it is taken or living monsters are near. */
    private class_1269 lieDown(class_2338 pos, class_2680 state) {
        class_3218 world = player.method_51469();
        class_2338 head = state.method_11654(class_2244.field_9967) == class_2742.field_12560 ? pos : pos.method_10093(state.method_11654(class_2383.field_11177));
        String refused = world.method_8320(head).method_11654(class_2244.field_9968) ? "This bed is occupied"
                : world.method_8530() ? "You can sleep only at night or during thunderstorms"
                : !world.method_8390(class_1588.class, new class_238(head).method_1009(8, 5, 8), m -> m.method_5805()).isEmpty() ? "You may not rest now; there are monsters nearby" : null;
        if (refused != null) player.method_7353(class_2561.method_43470(refused), true);
        else {
            // Unlike the game, lying down here neither checks the player's distance from the bed
            // nor sets the player's respawn point.
            player.method_18403(head);
            emit("[host] lying in the bed at " + head.method_10263() + " " + head.method_10264() + " " + head.method_10260());
        }
        return class_1269.field_52422;
    }

    /** As /tp does: the player stands at the centre of the block, looking where they looked; a sleeper gets up first. */
    private void teleport(int x, int y, int z) {
        if (player.method_6113()) player.method_18400();
        player.method_48105(player.method_51469(), x + 0.5, y, z + 0.5, java.util.Set.of(), player.method_36454(), player.method_36455(), true);
        syncClientPlayer();
        emit("[host] moved to " + x + " " + y + " " + z);
    }

    /**
     * As the creative inventory does: N (at most a full stack) of the item into the main hand, on an empty hotbar slot
     * when there is one, or into the off hand; what that hand held goes into the inventory.
     */
    private void give(String[] words) {
        class_2960 id = class_2960.method_12829(words[1]);
        if (id == null || !class_7923.field_41178.method_10250(id)) { emit("[host] no item " + words[1]); return; }
        class_1792 item = class_7923.field_41178.method_10223(id);
        boolean off = words[words.length - 1].equals("off");
        class_1268 hand = off ? class_1268.field_5810 : class_1268.field_5808;
        if (!off) selectEmptyHotbarSlot();
        class_1799 held = player.method_5998(hand);
        player.method_6122(hand, new class_1799(item, Math.min(item.method_7882(), words.length > 2 && words[2].matches("\\d+") ? Integer.parseInt(words[2]) : 1)));
        if (!held.method_7960() && !player.method_7270(held)) player.method_5775(player.method_51469(), held);
        emit("[host] holding " + player.method_5998(hand) + " in the " + (off ? "off" : "main") + " hand");
    }

    /**
     * The player takes AMOUNT damage from SOURCE: a living entity within 16 blocks of that type or name attacks, else
     * it is a damage type (fall, lava, drown, generic, ...). At zero health the player dies and respawns next tick.
     */
    private void hurt(String name, float amount) {
        class_1282 source = class_1282.of(name);
        for (class_1309 e : player.method_51469().method_8390(class_1309.class, player.method_5829().method_1014(16.0), e -> e != player
                && (e.method_5864().id().method_12832().equalsIgnoreCase(name) || e.method_5476().getString().equalsIgnoreCase(name)))) {
            source = class_1282.attack(e);
            break;
        }
        player.method_64397(player.method_51469(), source, amount);
        emit("[host] took " + amount + " damage from " + name + ": health " + player.method_6032() + " of " + player.method_6063());
        if (player.method_29504()) {
            player.method_7353(source.method_5506(player), false);
            emit("[host] respawning at the world spawn");
        }
    }

    /** The player goes through a portal to the named world's spawn; then AFTER_PLAYER_CHANGE_WORLD. */
    private void changeWorld(String name) {
        class_3218 origin = player.method_51469();
        class_3218 destination = name.equals("nether") ? server.method_3847(class_1937.field_25180) : name.equals("overworld") ? server.method_30002() : null;
        if (destination == null || destination == origin) { emit("[host] use :world nether|overworld (the world the player is not in)"); return; }
        class_2338 spawn = destination.spawnPos();
        // The player lands at the destination world's spawn, not at the coordinates a nether
        // portal in the game maps to (scaled by 8 between the worlds), and no portal is found or
        // built.
        player.method_48105(destination, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, java.util.Set.of(), player.method_36454(), player.method_36455(), false);
        syncClientPlayer();
        emit("[host] went to " + destination.method_27983().method_29177());
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, origin, destination);
    }

    private void click(int index) {
        class_437 screen = client.field_1755;
        if (screen == null) { emit("[host] no screen is open"); return; }
        List<class_4185> buttons = screen.buttons();
        if (index < 0 || index >= buttons.size()) { emit("[host] the screen has buttons 0-" + (buttons.size() - 1)); return; }
        emit("[host] clicked " + buttons.get(index).method_25369().getString());
        buttons.get(index).method_25306();
    }

    /** Shift-click on a slot of the open container: the handler's quick move, repeated while the same item comes back (as the game does). */
    private void shiftClick(int index) {
        class_1703 handler = player.field_7512;
        if (handler == null) { emit("[host] no container is open"); return; }
        if (index < 0 || index >= handler.field_7761.size()) { emit("[host] the container has slots 0-" + (handler.field_7761.size() - 1)); return; }
        if (!handler.method_7597(player)) { emit("[host] the container can't be used from here"); return; }
        class_1735 slot = handler.method_7611(index);
        for (class_1799 moved = handler.method_7601(player, index); !moved.method_7960() && class_1799.method_7984(slot.method_7677(), moved); moved = handler.method_7601(player, index)) { }
        emit("[host] shift-clicked slot " + index);
        showContainer();
    }

    /** Turns the player's eyes to the centre of the block (what raycasts then hit). */
    private void look(int x, int y, int z) {
        double dx = x + 0.5 - player.method_23317(), dy = y + 0.5 - player.method_23320(), dz = z + 0.5 - player.method_23321();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        player.method_36456(yaw);
        player.method_5847(yaw);
        player.method_5636(yaw);
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        syncClientPlayer();
        emit("[host] looking at " + x + " " + y + " " + z + ": " + class_7923.field_41175.method_10221(player.method_51469().method_8320(new class_2338(x, y, z)).method_26204()));
    }

    /** One tick: server tasks and world, END_SERVER_TICK, then the client side and END_CLIENT_TICK. */
    private void tickOnce() {
        server.tick();
        // The game's night: 100 ticks asleep skip it to morning, and a sleeper gets up when it is day.
        sleptTicks = player.method_6113() ? sleptTicks + 1 : 0;
        if (sleptTicks >= 100 && world.method_23886()) world.method_29199(world.method_8532() + 24000 - Math.floorMod(world.method_8532(), 24000));
        if (player.method_6113() && world.method_8530()) { player.method_18400(); emit("[host] morning: " + PLAYER_NAME + " got up"); }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        client.runTasks();
        syncClientPlayer();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        for (String m : client.field_1724.drainMessages()) emit(m.startsWith("[overlay] ") ? "[action bar] " + m.substring(10) : "[chat] " + m);
        // One frame is rendered per tick, on the thread that ticks, while the game's client
        // renders frames at its own rate between ticks.
        renderFrame();
        showScreen();
        if (player.field_7512 != shownHandler) {
            shownHandler = player.field_7512;
            if (shownHandler != null) showContainer();
        }
    }

    /** Prints the open container's filled slots: slot number, then the stack. */
    private void showContainer() {
        StringBuilder s = new StringBuilder("[container] " + player.screenTitle().getString() + ":");
        for (class_1735 slot : player.field_7512.field_7761) if (slot.method_7681()) s.append(' ').append(slot.field_7874).append(' ').append(slot.method_7677());
        emit(s.toString());
    }

    private void syncClientPlayer() {
        class_746 p = client.field_1724;
        // The client player is copied from the server player, the reverse of the game, where the
        // client moves and reports its position to the server.
        p.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
        p.method_5847(player.method_5791());
    }

    /**
     * One frame: the client world shows the server's entities (one process, shared objects), each entity with a
     * renderer runs its animation pass, then AFTER_ENTITIES (line segments counted) and the HUD (text collected).
     * Prints the overlay's segment count and the HUD lines whenever they change.
     */
    private void renderFrame() {
        List<class_1297> shown = client.field_1687.entities();
        shown.clear();
        shown.addAll(player.method_51469().entities());
        for (class_1297 e : shown) {
            try {
                // The partial-tick argument is fixed at 1.0, the end of the tick, since frames
                // never fall between ticks here.
                EntityRendererRegistry.render(e, 1.0F);
            } catch (RuntimeException ex) {
                if (renderFailures.add(e.method_5628() + ex.getClass().getName())) { System.err.println("Rendering " + e + " failed: " + ex); ex.printStackTrace(); }
            }
        }
        class_4184 camera = new class_4184();
        camera.set(new class_243(player.method_23317(), player.method_23320(), player.method_23321()), player.method_36454(), player.method_36455());
        int[] vertices = {0};
        class_4588 counter = new class_4588() {
            public class_4588 method_22912(float x, float y, float z) { vertices[0]++; return this; }
            public class_4588 method_22915(float r, float g, float b, float a) { return this; }
            public class_4588 method_22914(float x, float y, float z) { return this; }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(WorldRenderContext.of(new class_4587(), layer -> counter, camera));
        if (vertices[0] / 2 != shownOverlaySegments) {
            shownOverlaySegments = vertices[0] / 2;
            emit("[path overlay] " + shownOverlaySegments + " line segments");
        }
        List<String> hud = new ArrayList<>();
        HudRenderCallback.EVENT.invoker().onHudRender((text, x, y, color) -> hud.add(text), 1.0F);
        String hudText = String.join(" | ", hud);
        if (!hudText.equals(shownHud)) {
            shownHud = hudText;
            emit("[hud] " + (hud.isEmpty() ? "cleared" : hudText));
        }
    }

    /** Prints the open client screen and its numbered buttons whenever that changes. */
    private void showScreen() {
        class_437 screen = client.field_1755;
        StringBuilder s = new StringBuilder();
        if (screen != null) {
            s.append("[screen] ").append(screen.method_25440().getString()).append(':');
            if (screen instanceof com.rentaren.corecompaion.client.gui.CompanionPanelScreen panel) panel.lines().forEach(l -> s.append(' ').append(l).append(" /"));
            List<class_4185> buttons = screen.buttons();
            for (int i = 0; i < buttons.size(); i++) s.append(' ').append(i).append(' ').append(buttons.get(i));
        } else if (!shownScreen.isEmpty()) s.append("[screen] closed");
        if (!s.toString().equals(shownScreen)) {
            shownScreen = screen == null ? "" : s.toString();
            emit(s.toString());
        }
    }

    private void emit(String line) {
        synchronized (captured) {
            out.println(line);
            out.flush();
            captured.add(line);
        }
    }

    /** SERVER_STOPPING, the player leaves (DISCONNECT), BEFORE_SAVE, then the worlds' entities are saved. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        player.setDisconnected(true);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        server.method_3760().remove(player);
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(server, true, true);
        saveEntities();
        emit("[host] stopped; saved the world's entities to " + entitiesFile());
    }

    public boolean stopped() { return stopped; }

    /**
     * Entities are kept as JSON in one file of the run directory, not in the game's NBT entity
     * storage, and players are left out of it.
     */
    private Path entitiesFile() { return runDir.resolve("world-entities.json"); }

    private void saveEntities() {
        JsonArray all = new JsonArray();
        for (class_3218 w : server.method_3738()) for (class_1297 e : w.entities()) {
            if (e instanceof class_1657 || !e.method_5805()) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", e.method_5864().id().toString());
            JsonView data = new JsonView(new JsonObject());
            e.method_5647(data);
            entry.add("data", data.json());
            all.add(entry);
        }
        try {
            Files.writeString(entitiesFile(), new GsonBuilder().setPrettyPrinting().create().toJson(all));
        } catch (IOException ex) {
            emit("[host] could not save entities: " + ex.getMessage());
        }
    }

    /** Brings back the saved entities; false when there is no save. */
    private boolean loadEntities() throws IOException {
        if (!Files.exists(entitiesFile())) return false;
        for (JsonElement el : JsonParser.parseString(Files.readString(entitiesFile())).getAsJsonArray()) {
            JsonObject entry = el.getAsJsonObject();
            class_2960 id = class_2960.method_60654(entry.get("id").getAsString());
            class_1299<?> type = class_7923.field_41177.method_10250(id) ? class_7923.field_41177.method_10223(id) : null;
            class_1297 e = type == null ? null : type.method_5883(world);
            if (e == null) { System.err.println("[host] skipped saved entity of unknown type " + id); continue; }
            e.method_5651(new JsonView(entry.getAsJsonObject("data")));
            world.method_8649(e);
        }
        return true;
    }

    /** Creates each entrypoint named by fabric.mod.json (main, then client) and initializes it (once per JVM, as the loader does). */
    private void runEntrypoints() throws IOException {
        JsonObject entrypoints = readModJson().getAsJsonObject("entrypoints");
        for (String side : new String[] { "main", "client" }) {
            if (entrypoints == null || !entrypoints.has(side)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(side)) {
                // An object entry's adapter is ignored and each name must be a class with a
                // no-argument constructor, while the Fabric loader honours language adapters and
                // also accepts Class::member references to static fields and methods.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                Object instance;
                try {
                    instance = Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    System.err.println("[host] cannot create " + side + " entrypoint " + name + ": " + ex);
                    continue;
                }
                if (instance instanceof ModInitializer m) m.onInitialize();
                if (instance instanceof ClientModInitializer c) c.onInitializeClient();
            }
        }
    }

    private static JsonObject readModJson() throws IOException {
        // Only this one fabric.mod.json is read, so entrypoints of other mods on the classpath
        // never run, unlike the Fabric loader, which collects them from every mod.
        InputStream in = GameHost.class.getClassLoader().getResourceAsStream("fabric.mod.json");
        if (in == null) {
            Path file = Path.of("src/main/resources/fabric.mod.json");
            if (!Files.exists(file)) throw new IOException("fabric.mod.json is neither on the classpath nor at " + file.toAbsolutePath());
            in = Files.newInputStream(file);
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** Reads standard input line by line while the world runs at 20 ticks a second; EOF or :quit stops and saves. */
    public static void main(String[] args) throws InterruptedException {
        GameHost host = start(Path.of(System.getProperty("corecompaion.gameDir", "run")));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String eof = new String("EOF");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add(eof);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        int hold = 0;
        long next = System.nanoTime();
        while (!host.stopped) {
            if (hold == 0) {
                String line = lines.poll();
                if (line == eof) break;
                if (line != null) hold = Math.max(0, host.handleLine(line));
            }
            if (host.stopped) break;
            host.tickOnce();
            if (hold > 0) hold--;
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else if (wait < -1_000_000_000L) next = System.nanoTime();
        }
        host.stop();
        System.exit(0);
    }
}
