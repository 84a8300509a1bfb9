package dev.fentenia.internal.soundcloud;

/** Une representation audio d'une piste SoundCloud, telle qu'annoncee. */
public record Transcoding(
        /** L'URL a interroger pour obtenir la localisation du flux. */
        String url,
        /** Le preset annonce. */
        String preset,
        Protocol protocol,
        String mimeType,
        /** Null si la combinaison est inconnue. */
        Codec codec,
        Quality quality,
        /** Vrai si seul un apercu de trente secondes est offert. */
        boolean snipped,
        /** Le debit extrait du preset, ou zero s'il est inconnu. */
        int bitrateKbps) {

    /**
     * ENCRYPTED transcodings are never chosen for playback.
     */
    public enum Protocol {
        PROGRESSIVE, HLS, ENCRYPTED
    }

    /**
     * Declared from worst to best; the selector ranks by ordinal, so reordering changes its
     * choice.
     */
    public enum Quality {
        LOW, STANDARD, HIGH
    }
}
