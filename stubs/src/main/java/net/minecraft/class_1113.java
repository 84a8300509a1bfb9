// Stand-in for the game's sound instance type (see README: stand-ins).
package net.minecraft;

public interface class_1113 {
    static class_5819 method_43221() {
        return new class_5819();
    }

    /** How a source's volume falls off with distance. */
    enum class_1114 { field_5478, field_5476 }
}
