// Stand-in for the game's registry keys: the two registries the mod names (see README: stand-ins).
package net.minecraft;

public final class class_7924 {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");
    public static final class_5321<?> field_41254 = new class_5321<>(ROOT, class_2960.method_60655("minecraft", "block"));
    public static final class_5321<?> field_41223 = new class_5321<>(ROOT, class_2960.method_60655("minecraft", "dimension"));

    private class_7924() {
    }
}
