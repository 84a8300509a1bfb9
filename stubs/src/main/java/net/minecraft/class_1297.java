// Stand-in for the game's entity (the player): eye position and whether it is under water (see README: stand-ins).
package net.minecraft;

public class class_1297 {
    public class_243 eyes;
    public class_243 look = new class_243(0, 0, -1);
    public boolean submerged;

    public class_1297(class_243 eyes) {
        this.eyes = eyes;
    }

    public class_243 method_33571() {
        return eyes;
    }

    public boolean method_5869() {
        return submerged;
    }
}
