// Stand-in for the game's abstract sound instance: the fields the game reads to play it (see README: stand-ins).
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected double field_5439, field_5450, field_5449;
    protected float field_5442 = 1, field_5441 = 1;
    protected boolean field_18936;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
    protected class_1111 field_5444;
    protected final class_2960 field_5448;

    protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
        this.field_5448 = id;
    }

    /** The set under this instance's id; with no sound registry here, its one sound is the streamed file of that id. */
    public class_1146 method_4783(class_1144 manager) {
        class_5862 one = class_5862.method_33908(1);
        field_5444 = new class_1111(field_5448, one, one, 1, class_1111.class_1112.field_5474, true, false, 16);
        return new class_1146(field_5448, null);
    }
}
