// Stand-in for the game's block type: an identifier such as minecraft:white_wool (see README: stand-ins).
package net.minecraft;

public class class_2248 {
    final class_2960 id;

    public class_2248(class_2960 id) {
        this.id = id;
    }
}
