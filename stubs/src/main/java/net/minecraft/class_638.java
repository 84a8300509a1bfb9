// Stand-in for the game's client world: full-cube blocks and a raycast through them (see README: stand-ins).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_638 extends class_1937 {
    private static final class_2680 AIR = new class_2680(new class_2248(class_2960.method_60655("minecraft", "air")));

    private final Map<class_2338, class_2680> blocks = new HashMap<>();

    public class_638(class_2960 dimension) {
        super(dimension);
    }

    /** Places a full-cube block (setup for tests and examples). */
    public void set(class_2338 pos, class_2680 state) {
        blocks.put(pos, state);
    }

    /** Fills the box between two corners, both included (setup for floors and walls). */
    public void fill(class_2338 from, class_2338 to, class_2680 state) {
        for (int x = Math.min(from.method_10263(), to.method_10263()); x <= Math.max(from.method_10263(), to.method_10263()); x++)
            for (int y = Math.min(from.method_10264(), to.method_10264()); y <= Math.max(from.method_10264(), to.method_10264()); y++)
                for (int z = Math.min(from.method_10260(), to.method_10260()); z <= Math.max(from.method_10260(), to.method_10260()); z++)
                    set(new class_2338(x, y, z), state);
    }

    /** Leaves air at {@code pos}. */
    public void clear(class_2338 pos) {
        blocks.remove(pos);
    }

    /**
     * Walks the blocks the segment crosses, in order (a voxel traversal), and returns the first one held: the
     * point where the segment enters it (the start itself when it starts inside). A miss lies at the end.
     */
    public class_3965 method_17742(class_3959 context) {
        class_243 a = context.start, d = context.end.method_1020(a);
        int[] block = {floor(a.field_1352), floor(a.field_1351), floor(a.field_1350)};
        double[] from = {a.field_1352, a.field_1351, a.field_1350}, delta = {d.field_1352, d.field_1351, d.field_1350};
        double[] next = new double[3];
        for (int i = 0; i < 3; i++) {
            next[i] = delta[i] > 0 ? (block[i] + 1 - from[i]) / delta[i]
                    : delta[i] < 0 ? (block[i] - from[i]) / delta[i] : Double.POSITIVE_INFINITY;
        }
        double t = 0;
        int axis = -1;
        while (t <= 1) {
            class_2338 pos = new class_2338(block[0], block[1], block[2]);
            if (blocks.containsKey(pos)) {
                double[] at = new double[3];
                for (int i = 0; i < 3; i++) at[i] = from[i] + delta[i] * t;
                // The entered face lies exactly on the block's edge.
                if (axis >= 0) at[axis] = delta[axis] > 0 ? block[axis] : block[axis] + 1;
                return new class_3965(class_239.class_240.field_1332, new class_243(at[0], at[1], at[2]), pos);
            }
            axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            block[axis] += delta[axis] > 0 ? 1 : -1;
            next[axis] += 1 / Math.abs(delta[axis]);
        }
        class_243 end = context.end;
        return new class_3965(class_239.class_240.field_1333, end,
                new class_2338(floor(end.field_1352), floor(end.field_1351), floor(end.field_1350)));
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
