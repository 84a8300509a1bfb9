// Stand-in for the game's OpenAL source (see README: stand-ins).
package net.minecraft;

public class class_4224 {
    private final int field_18893;
    private class_4234 field_18896;

    class_4224(int id) {
        this.field_18893 = id;
    }

    public void tick() {
        throw new UnsupportedOperationException("TODO");
    }
}
