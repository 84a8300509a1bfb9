// Stand-in for the game's block hit result: the block a raycast met, or a miss at its end (see README: stand-ins).
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2338 block;

    class_3965(class_240 type, class_243 pos, class_2338 block) {
        super(type, pos);
        this.block = block;
    }

    public class_2338 method_17777() {
        return block;
    }
}
