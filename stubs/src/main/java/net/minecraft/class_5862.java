// Stand-in for the game's constant float provider (see README: stand-ins).
package net.minecraft;

public final class class_5862 {
    final float value;

    private class_5862(float value) {
        this.value = value;
    }

    public static class_5862 method_33908(float value) {
        return new class_5862(value);
    }
}
