// Stand-in for the game's weighted sound set: the set an instance asks for (see README: stand-ins).
package net.minecraft;

public class class_1146 {
    final class_2960 id;

    public class_1146(class_2960 id, String subtitle) {
        this.id = id;
    }
}
