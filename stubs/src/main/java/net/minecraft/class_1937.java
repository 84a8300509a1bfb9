// Stand-in for the game's world: it knows its dimension's key (see README: stand-ins).
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> key;

    public class_1937(class_2960 dimension) {
        this.key = class_5321.method_29179(class_7924.field_41223, dimension);
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }
}
