package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The default {@link Transport}, on {@code java.net.http}. Every address, each redirect target
 * included, passes {@link UrlPolicy#checkResolved} before it is requested; the client itself
 * never follows a redirect.
 */
final class JdkTransport implements Transport {

    /** The most redirections one request may take. */
    private static final int MAX_REDIRECTS = 5;

    private static final Set<Integer> REDIRECTS = Set.of(301, 302, 303, 307, 308);

    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    @Override
    public Reply get(URI uri, Map<String, String> headers, boolean followRedirects)
            throws IOException {
        for (int hop = 0; ; hop++) {
            UrlPolicy.checkResolved(uri);
            var request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET();
            headers.forEach(request::header);
            HttpResponse<InputStream> response;
            try {
                response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for " + uri.getHost() + ".");
            }
            // The first value of each header, under its name in lower case.
            Map<String, String> replyHeaders = new HashMap<>();
            response.headers().map().forEach((name, values) -> {
                if (!values.isEmpty()) replyHeaders.putIfAbsent(name.toLowerCase(Locale.ROOT), values.get(0));
            });
            var reply = new Reply(response.statusCode(), replyHeaders, response.body());
            var location = reply.header("location");
            if (!followRedirects || !REDIRECTS.contains(reply.status()) || location == null) {
                return reply;
            }
            reply.close();
            if (hop == MAX_REDIRECTS) {
                throw new IOException("Too many redirections from " + uri.getHost() + ".");
            }
            try {
                uri = uri.resolve(location);
            } catch (IllegalArgumentException e) {
                throw new IOException("A redirection leads to a broken address.", e);
            }
        }
    }

    /** Does not wait for streams still being read: they are cut. */
    @Override
    public void close() {
        client.shutdownNow();
    }
}
