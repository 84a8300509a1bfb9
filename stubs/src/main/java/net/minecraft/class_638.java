// Stand-in for the game's client world: full-cube blocks and a raycast through them (see README: stand-ins).
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_2960 dimension) {
        super(dimension);
    }

    public class_3965 method_17742(class_3959 context) {
        throw new UnsupportedOperationException("TODO");
    }

    public class_2680 method_8320(class_2338 pos) {
        throw new UnsupportedOperationException("TODO");
    }
}
