// Stand-in for the game's tag key: a registry and a tag identifier, equal by value (see README: stand-ins).
package net.minecraft;

public final class class_6862<T> {
    final class_5321<?> registry;
    final class_2960 id;

    private class_6862(class_5321<?> registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    public static <T> class_6862<T> method_40092(class_5321<?> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_6862<?> t && t.registry.equals(registry) && t.id.equals(id);
    }

    @Override
    public int hashCode() {
        return registry.hashCode() * 31 + id.hashCode();
    }
}
