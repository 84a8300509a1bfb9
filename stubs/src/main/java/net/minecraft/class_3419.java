// Stand-in for the game's sound categories: the one the mod plays in (see README: stand-ins).
package net.minecraft;

public enum class_3419 { field_15247 }
