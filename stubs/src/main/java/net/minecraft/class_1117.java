// Stand-in for the game's tickable sound instance (see README: stand-ins).
package net.minecraft;

public interface class_1117 extends class_1113 {
    void method_16896();

    boolean method_4793();
}
