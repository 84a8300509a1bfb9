// Stand-in for the game's sound entry: a file location, streamed or not (see README: stand-ins).
package net.minecraft;

public class class_1111 {
    final class_2960 id;
    final boolean stream;

    public class_1111(class_2960 id, class_5862 volume, class_5862 pitch, int weight, class_1112 type, boolean stream,
            boolean preload, int attenuation) {
        this.id = id;
        this.stream = stream;
    }

    public enum class_1112 { field_5474 }
}
