package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.net.InetAddress;

/**
 * La liste des noms ou le plugin a le droit d'envoyer une requete, et la
 * verification des adresses.
 */
final class UrlPolicy {

    private UrlPolicy() { }

    /** Les noms de SoundCloud et de ses serveurs de contenu. */
    static boolean allowedHost(String host) {
        if (host == null) return false;
        var h = host.toLowerCase(java.util.Locale.ROOT);
        // The suffix checks include the dot, so a name such as notsoundcloud.com does not match.
        return h.equals("soundcloud.com")
                || h.endsWith(".soundcloud.com")
                || h.equals("sndcdn.com")
                || h.endsWith(".sndcdn.com")
                || h.equals("soundcloud.cloud")
                || h.endsWith(".soundcloud.cloud");
    }

    /**
     * Verifie le schema, les credentials, le port non-standard et la liste.
     */
    static void check(java.net.URI uri) throws IOException {
        // An explicit port 443 passes; a missing host, as in an opaque URI, fails.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) {
            throw new IOException("Only HTTPS addresses without credentials are allowed.");
        }
        if (!allowedHost(uri.getHost())) {
            throw new IOException("This address is not on SoundCloud: " + uri.getHost());
        }
    }

    /**
     * {@code check}, puis chaque adresse resolue du nom doit etre publique.
     */
    static void checkResolved(java.net.URI uri) throws IOException {
        check(uri);
        // An unresolvable name throws UnknownHostException; one private address among several
        // rejects the whole name.
        for (var address : InetAddress.getAllByName(uri.getHost())) {
            if (!dev.fentenia.api.stream.SafeHttp
                    .publicAddress(address)) {
                throw new IOException(
                        "Private or local network addresses are not allowed.");
            }
        }
    }
}
