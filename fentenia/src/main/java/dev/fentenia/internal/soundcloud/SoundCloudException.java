package dev.fentenia.internal.soundcloud;

import java.io.IOException;

/** A failure of this package, with the reason the player words for the user. */
public final class SoundCloudException extends IOException {

    /** Why a link or a track cannot be played. */
    public enum Reason {
        /** No client id could be found, or the server refuses it. */
        CLIENT_ID,
        NETWORK,
        UNSUPPORTED_LINK,
        /** SoundCloud answered something this package cannot read. */
        MALFORMED,
        NOT_FOUND,
        UNAVAILABLE,
        PREVIEW_ONLY,
        PROTECTED,
        UNSUPPORTED_FORMAT
    }

    private final Reason reason;

    public SoundCloudException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public SoundCloudException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
