// Stand-in for net.minecraft.client.render.VertexConsumer: implementations take plain vertices; the matrix forms transform first.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);
    class_4588 method_22915(float r, float g, float b, float a);
    class_4588 method_22914(float x, float y, float z);

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(v.x, v.y, v.z);
    }
    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        // Not normalized here, unlike the game, which renormalizes after scaling.
        Vector3f n = entry.method_23762().transform(new Vector3f(x, y, z));
        return method_22914(n.x, n.y, n.z);
    }
}
