// Stand-in for the game's block state: a block, and the block tags it belongs to (see README: stand-ins).
package net.minecraft;

public class class_2680 {
    final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        throw new UnsupportedOperationException("TODO");
    }
}
