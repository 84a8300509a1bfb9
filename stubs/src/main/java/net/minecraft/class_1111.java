// Stand-in for the game's sound entry: a file location, streamed or not (see README: stand-ins).
package net.minecraft;

public class class_1111 {
    final class_2960 id;
    final boolean stream;
    /** The distance over which a linearly attenuated sound falls to silence. */
    final int attenuation;

    public class_1111(class_2960 id, class_5862 volume, class_5862 pitch, int weight, class_1112 type, boolean stream,
            boolean preload, int attenuation) {
        this.id = id;
        this.stream = stream;
        this.attenuation = attenuation;
    }

    /** Where the sound's file lies: {@code namespace:sounds/<path>.ogg}. */
    class_2960 location() {
        String[] id = this.id.toString().split(":", 2);
        return class_2960.method_60655(id[0], "sounds/" + id[1] + ".ogg");
    }

    public enum class_1112 { field_5474 }
}
