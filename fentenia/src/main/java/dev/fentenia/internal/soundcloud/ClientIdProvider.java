package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and keeps the {@code client_id} of the web client, looked up in the scripts listed on the home page.
 */
final class ClientIdProvider {

    static final URI HOME = URI.create("https://soundcloud.com/");

    /** A script tag whose source is a bundle under an assets path. */
    private static final Pattern SCRIPT = Pattern.compile(
            "<script[^>]*?\\ssrc=\"(https://[A-Za-z0-9.-]+/assets/[A-Za-z0-9._~%-]+\\.js)\"", Pattern.CASE_INSENSITIVE);

    /** The id in the site configuration, in a bare or a quoted script, and a link carrying it. */
    private static final Pattern[] ID = {
            Pattern.compile("[(,{]client_id:\"([A-Za-z0-9_-]{16,64})\""),
            Pattern.compile("\"client_id\"\\s*:\\s*\"([A-Za-z0-9_-]{16,64})\""),
            Pattern.compile("client_id=([A-Za-z0-9_-]{16,64})[&\"']"),
    };

    /** The most read of the home page. */
    private static final int PAGE_LIMIT = 4 * 1024 * 1024;

    /** The most streamed of one script through the id search. */
    private static final int SCRIPT_LIMIT = 16 * 1024 * 1024;

    /** The window kept between the chunks of the id search, to catch an id split across them. */
    private static final int OVERLAP = 128;

    /** How long a failure is answered from memory before the home page is fetched again. */
    private static final long RETRY_AFTER_MS = 30_000;

    private final Transport transport;
    private final LongSupplier clock;
    private String current;
    /**
     * Read only while lastFailure is set, so its initial value never counts.
     */
    private long failedAtMs = Long.MIN_VALUE;
    private SoundCloudException lastFailure;

    ClientIdProvider(Transport transport) {
        this(transport, System::currentTimeMillis);
    }

    ClientIdProvider(Transport transport, LongSupplier clock) {
        this.transport = transport;
        this.clock = clock;
    }

    /**
     * Synchronized, so concurrent callers wait on one fetch and then take its id or its stored
     * failure.
     */
    synchronized String get() throws SoundCloudException {
        if (current != null)
            return current;
        long now = clock.getAsLong();
        // Within 30 s the same failure is thrown again without network use: a failure at 10 000 ms
        // is answered from memory up to 39 999 ms and fetched again at 40 000.
        if (lastFailure != null && now - failedAtMs < RETRY_AFTER_MS)
            throw lastFailure;
        try {
            current = fetch();
            // Success drops the stored failure, so after a reject the next get fetches at once.
            lastFailure = null;
            return current;
        } catch (SoundCloudException e) {
            lastFailure = e;
            failedAtMs = now;
            throw e;
        }
    }

    synchronized void reject(String id) {
        // Drops only the id it is given, so a late reject of an old id leaves a newer one in
        // place.
        if (id != null && id.equals(current))
            current = null;
    }

    private String fetch() throws SoundCloudException {
        List<URI> scripts = new ArrayList<>();
        try (var page = transport.get(HOME, Map.of("Accept", "text/html"), true)) {
            if (page.status() != 200)
                throw new SoundCloudException(SoundCloudException.Reason.CLIENT_ID,
                        "The SoundCloud home page answered HTTP " + page.status() + ".");
            Matcher m = SCRIPT.matcher(page.text(PAGE_LIMIT));
            while (m.find()) {
                URI script = URI.create(m.group(1));
                // Each script only once, in page order, and only from allowed hosts.
                if (UrlPolicy.allowedHost(script.getHost()) && !scripts.contains(script))
                    scripts.add(script);
            }
        } catch (SoundCloudException e) {
            // Passed on with its own reason rather than as a network failure.
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                    "Cannot reach the SoundCloud home page.", e);
        }
        if (scripts.isEmpty())
            throw new SoundCloudException(SoundCloudException.Reason.CLIENT_ID,
                    "The SoundCloud home page lists no script: the site has changed.");
        IOException failure = null;
        // Scripts are tried from the last listed to the first; the first id found is kept.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            try (var script = transport.get(scripts.get(i), Map.of(), true)) {
                // A script not answering 200 is skipped and does not count as a failure.
                if (script.status() != 200)
                    continue;
                String id = find(script.body());
                if (id != null)
                    return id;
            } catch (IOException | RuntimeException e) {
                // A failed script does not stop the search; only when no script yields an id does
                // the last failure make the result a network error instead of a changed site.
                failure = e instanceof IOException io ? io : new IOException(e);
            }
        }
        if (failure != null)
            throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                    "Cannot read the scripts of the SoundCloud home page.", failure);
        throw new SoundCloudException(SoundCloudException.Reason.CLIENT_ID,
                "No client id in any script of the SoundCloud home page: the site has changed.");
    }

    /**
     * Looks for the id in a script read chunk by chunk, so a large bundle is never held whole. ISO-8859-1 maps every
     * byte to one character, which is enough for the ASCII id.
     */
    static String find(InputStream script) throws IOException {
        InputStreamReader reader = new InputStreamReader(script, StandardCharsets.ISO_8859_1);
        char[] chunk = new char[32 * 1024];
        StringBuilder window = new StringBuilder();
        long total = 0;
        for (int n; (n = reader.read(chunk)) != -1;) {
            total += n;
            // Past 16 MiB of characters the script counts as holding no id; the chunk that crosses
            // the limit is read but not searched.
            if (total > SCRIPT_LIMIT)
                return null;
            window.append(chunk, 0, n);
            // Patterns are tried in order on the window, so the first pattern that matches wins.
            for (Pattern pattern : ID) {
                Matcher m = pattern.matcher(window);
                if (m.find())
                    return m.group(1);
            }
            // Keeps the last 128 characters, so a match cut by a chunk boundary is whole in the
            // next round: client_id= with a 64-character id and its end is 75 characters.
            if (window.length() > OVERLAP)
                window.delete(0, window.length() - OVERLAP);
        }
        return null;
    }
}
