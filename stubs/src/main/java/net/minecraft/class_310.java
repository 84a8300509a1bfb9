// Stand-in for the game's client: one instance holding the world, the player and the sound manager (see README: stand-ins).
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_638 field_1687;
    public class_1297 field_1724;
    private final class_1144 sounds = new class_1144();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1144 method_1483() {
        return sounds;
    }

    /** One client tick (50 ms of game time): the sound manager's tick, heard from the player's eyes. */
    public void tick() {
        sounds.tick(field_1724);
    }
}
