package dev.fentenia.internal.soundcloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Choisit la representation d'une piste qui devra etre jouee, a partir des
 * codecs que ce processus decode.
 */
final class TranscodingSelector {

    private TranscodingSelector() { }

    /**
     * @param decodable Les codecs pour lesquels un decodeur est disponible
     *                  dans le processus.
     * @throws SoundCloudException Si la piste ne peut etre jouee, avec la
     *     raison (apercu seulement, protection par DRM, formats non
     *     decodables).
     */
    static Transcoding select(TrackInfo track, Set<Codec> decodable)
            throws SoundCloudException {
        // A non-streamable track that has transcodings still goes on to selection; this only words
        // the empty case.
        if (!track.streamable() && track.transcodings().isEmpty()) {
            throw new SoundCloudException(
                    SoundCloudException.Reason.UNAVAILABLE,
                    "This track cannot be streamed.");
        }
        if (track.transcodings().isEmpty()) {
            throw new SoundCloudException(
                    SoundCloudException.Reason.UNAVAILABLE,
                    "SoundCloud offers no stream for this track.");
        }
        // Pour expliquer l'echec si aucun candidat ne reste.
        boolean encrypted = false;
        boolean preview = false;
        List<Transcoding> usable = new ArrayList<>();
        for (var t : track.transcodings()) {
            if (t.protocol() == Transcoding.Protocol.ENCRYPTED) {
                encrypted = true;
                continue;
            }
            // A SNIP policy marks every transcoding as a preview.
            if (t.snipped() || "SNIP".equalsIgnoreCase(track.policy())) {
                preview = true;
                continue;
            }
            // Un codec inconnu reste candidat; seul un codec connu mais non
            // decodable est ecarte.
            if (t.codec() == null || decodable.contains(t.codec())) {
                usable.add(t);
            }
        }
        if (usable.isEmpty()) {
            // Preview wins over protection when both kinds were seen.
            if (preview) {
                throw new SoundCloudException(
                        SoundCloudException.Reason.PREVIEW_ONLY,
                        "Only a 30 second preview of this track is available.");
            }
            // PROTECTED only when every transcoding is encrypted; a mix of encrypted and
            // undecodable ends as UNSUPPORTED_FORMAT.
            if (encrypted && track.transcodings().stream()
                    .allMatch(t -> t.protocol()
                            == Transcoding.Protocol.ENCRYPTED)) {
                throw new SoundCloudException(
                        SoundCloudException.Reason.PROTECTED,
                        "This track is only offered with copy protection.");
            }
            throw new SoundCloudException(
                    SoundCloudException.Reason.UNSUPPORTED_FORMAT,
                    "None of the formats SoundCloud offers for this track can be played.");
        }
        // Quality ranks first. Of two HIGH candidates, an HLS one at 160 kbps and a progressive
        // MP3 at 128, the progressive one wins. orElseThrow cannot throw, as usable is not empty.
        return usable.stream()
                // A qualite egale, un flux progressif au codec connu passe
                // avant les autres.
                .max(java.util.Comparator
                        .comparingInt((Transcoding t) -> t.quality().ordinal())
                        .thenComparingInt(t -> {
                            if (t.codec() == null) {
                                return 0;
                            }
                            return t.protocol()
                                    == Transcoding.Protocol.PROGRESSIVE ? 1 : 0; 
                        })
                        // Puis le debit, puis un codec connu.
                        .thenComparingInt(Transcoding::bitrateKbps)
                        .thenComparingInt(t -> t.codec() == null ? 0 : 1))
                .orElseThrow();
    }
}
