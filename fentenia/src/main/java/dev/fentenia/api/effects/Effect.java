package dev.fentenia.api.effects;

/** Neutral per-stream effect input. Its numeric meanings belong to each client scene. */
public interface Effect {
    boolean active();

    int type();

    int amount();

    int p1();

    int p2();

    /**
     * Inactive placeholder with every value zero. PlaybackScene returns it by default for beat and
     * colour effects.
     */
    Effect NONE = new Effect() {
        @Override public boolean active() {
            return false;
        }

        @Override public int type() {
            return 0;
        }

        @Override public int amount() {
            return 0;
        }

        @Override public int p1() {
            return 0;
        }

        @Override public int p2() {
            return 0;
        }
    };
}
