/*
 * Keeps the latest path data sent for each companion and draws it in the world after entities each
 * frame. apply stores or removes an entry keyed by companion id from each sync payload, and
 * debugLinesFor and clearAll read or empty the same map. render, hooked in by register, walks
 * every stored entry and draws the path as red line segments between block centers. It also draws
 * orange and green box outlines around the blocks listed for breaking and placing. Nothing is
 * drawn until register has been called.
 */
package com.rentaren.corecompaion.client.render;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.network.CompanionPathSyncPayload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9974;

import org.joml.Matrix4f;

public final class CompanionPathRenderer {

    /**
     * Keyed by companion entity id; an entry exists only while that companion's last payload had
     * at least one non-empty list.
     */
    private static final Map<Integer, PathData> PATHS = new ConcurrentHashMap<>();
    /**
     * RGBA components in the 0 to 1 range; all three colors share 0.85 alpha.
     */
    private static final float[] PATH_COLOR = {1.0f, 0.15f, 0.15f, 0.85f};
    private static final float[] BREAK_COLOR = {1.0f, 0.55f, 0.00f, 0.85f};
    private static final float[] PLACE_COLOR = {0.20f, 0.95f, 0.20f, 0.85f};

    private CompanionPathRenderer() {}

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(CompanionPathRenderer::render);
    }

    public static void apply(CompanionPathSyncPayload payload) {
        // A payload whose four lists are all empty means "no path", so the entry is dropped and
        // debugLinesFor returns an empty list for that id.
        if (payload.pathPositions().isEmpty()
                && payload.toBreak().isEmpty()
                && payload.toPlace().isEmpty()
                && payload.debugLines().isEmpty()) {
            PATHS.remove(payload.companionId());
        } else {
            // List.copyOf stores immutable copies, so later changes to the payload's lists do not
            // alter what is drawn; it throws if any element is null.
            PATHS.put(payload.companionId(), new PathData(
                    List.copyOf(payload.pathPositions()),
                    List.copyOf(payload.toBreak()),
                    List.copyOf(payload.toPlace()),
                    List.copyOf(payload.debugLines())));
        }
    }

    /**
     * Returns the stored immutable list, or an empty list for an unknown id, never null.
     */
    public static List<String> debugLinesFor(int companionId) {
        PathData data = PATHS.get(companionId);
        return data == null ? List.of() : data.debugLines;
    }

    public static void clearAll() {
        PATHS.clear();
    }

    private static void render(WorldRenderContext ctx) {
        // The config is read every frame, so toggling the overlay takes effect at once and stored
        // paths are kept while it is off.
        if (!CoreCompaionMod.config().baritonePathOverlayEnabled()) return;
        if (PATHS.isEmpty()) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_4587 matrices = ctx.matrixStack();
        class_4597 vertexConsumers = ctx.consumers();
        if (matrices == null || vertexConsumers == null) return;

        class_243 cam = ctx.camera().method_19326();
        // Pushes a matrix state that is popped after the loop; translating by the negated camera
        // position lets the world block coordinates below come out camera-relative.
        matrices.method_22903();
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        // One lines buffer is shared by every companion's path and outlines.
        class_4588 linesBuffer = vertexConsumers.getBuffer(class_1921.method_23594());

        for (PathData data : PATHS.values()) {
            drawPathLine(matrices, linesBuffer, data.path);
            for (class_2338 pos : data.toBreak) drawBoxOutline(matrices, linesBuffer, pos, BREAK_COLOR);
            for (class_2338 pos : data.toPlace)  drawBoxOutline(matrices, linesBuffer, pos, PLACE_COLOR);
        }

        matrices.method_22909();
    }

    private static void drawPathLine(class_4587 matrices, class_4588 buffer, List<class_2338> path) {
        // Fewer than two positions make no segment.
        if (path.size() < 2) return;
        Matrix4f matrix = matrices.method_23760().method_23761();

        // Each consecutive pair is one segment emitted as two vertices, so 5 positions give 4
        // segments and 8 vertices.
        for (int i = 0; i < path.size() - 1; i++) {
            class_2338 from = path.get(i);
            class_2338 to   = path.get(i + 1);

            // Adding 0.5 puts the point at the block center: block (10, 64, -3) becomes (10.5,
            // 64.5, -2.5).
            float ax = from.method_10263() + 0.5f;
            float ay = from.method_10264() + 0.5f;
            float az = from.method_10260() + 0.5f;
            float bx = to.method_10263()   + 0.5f;
            float by = to.method_10264()   + 0.5f;
            float bz = to.method_10260()   + 0.5f;

            float nx = bx - ax;
            float ny = by - ay;
            float nz = bz - az;
            float len = (float)Math.sqrt(nx*nx + ny*ny + nz*nz);
            // Repeated consecutive positions give zero length and are skipped, which keeps the
            // division below from producing NaN normals.
            if (len < 0.0001f) continue;
            nx /= len; ny /= len; nz /= len;

            // Both ends of a segment carry the same unit direction as their normal.
            buffer.method_22918(matrix, ax, ay, az)
                    .method_22915(PATH_COLOR[0], PATH_COLOR[1], PATH_COLOR[2], PATH_COLOR[3])
                    .method_60831(matrices.method_23760(), nx, ny, nz);
            buffer.method_22918(matrix, bx, by, bz)
                    .method_22915(PATH_COLOR[0], PATH_COLOR[1], PATH_COLOR[2], PATH_COLOR[3])
                    .method_60831(matrices.method_23760(), nx, ny, nz);
        }
    }

    private static void drawBoxOutline(
            class_4587 matrices, class_4588 buffer,
            class_2338 pos, float[] color
    ) {
        // Grows the unit block box by 0.002 on every side, so block (0, 0, 0) is outlined from
        // -0.002 to 1.002 and the lines sit just outside the faces.
        class_238 box = new class_238(pos).method_1014(0.002);
        class_9974.method_62292(
                matrices, buffer,
                box.field_1323, box.field_1322, box.field_1321,
                box.field_1320,  box.field_1325, box.field_1324,
                color[0], color[1], color[2], color[3]);
    }

    /**
     * Immutable snapshot of one companion's payload lists.
     */
    private record PathData(
            List<class_2338> path,
            List<class_2338> toBreak,
            List<class_2338> toPlace,
            List<String> debugLines
    ) {}
}
