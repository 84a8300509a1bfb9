// Stand-in for the game's random source that sound instances are made with (see README: stand-ins).
package net.minecraft;

public class class_5819 extends java.util.Random {
}
