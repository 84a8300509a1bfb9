// Stand-in for the game's sound manager (see README: stand-ins).
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1113 sound) {
        throw new UnsupportedOperationException("TODO");
    }

    public void method_4870(class_1113 sound) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean method_4877(class_1113 sound) {
        throw new UnsupportedOperationException("TODO");
    }
}
