// Stand-in for net.minecraft.client.util.math.MatrixStack (+ Entry) on JOML matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f(), new Matrix3f())); }

    public void method_22903() { class_4665 top = stack.peek(); stack.push(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal))); }
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack is empty");
        stack.pop();
    }
    public class_4665 method_23760() { return stack.peek(); }
    public boolean method_22911() { return stack.size() == 1; }
    public void method_22904(double x, double y, double z) { stack.peek().position.translate((float) x, (float) y, (float) z); }
    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.peek();
        e.position.scale(x, y, z);
        // A uniform scale such as 2 divides normals by 2 here; the game leaves normals unscaled
        // when all three factors are equal.
        if (x != 0 && y != 0 && z != 0) e.normal.scale(1 / x, 1 / y, 1 / z);
    }
    public void method_22907(Quaternionf q) { class_4665 e = stack.peek(); e.position.rotate(q); e.normal.rotate(q); }

    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) { this.position = position; this.normal = normal; }
        public Matrix4f method_23761() { return position; }
        public Matrix3f method_23762() { return normal; }
    }
}
