// Stand-in for the game's sound loader (see README: stand-ins).
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public class class_4237 {
    public CompletableFuture<class_4234> loadStreamed(class_2960 location, boolean repeatInstantly) {
        throw new UnsupportedOperationException("TODO");
    }
}
