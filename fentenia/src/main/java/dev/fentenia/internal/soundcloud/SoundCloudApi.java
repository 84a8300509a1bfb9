/*
 * Builds API addresses, sends each through the transport with a client id and a JSON Accept
 * header, and turns the answer into a Gson value or a SoundCloudException with a reason. resolve,
 * tracks and mediaLocation pass their address to call, which maps the HTTP status to a reason and
 * parses the body. object and malformed then check the shape of what came back.
 */
package dev.fentenia.internal.soundcloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The calls to SoundCloud's API made with the web client's id. An id the server refuses is
 * dropped and the call made once more with a fresh one.
 */
final class SoundCloudApi {

    private static final String HOST = "https://api-v2.soundcloud.com";

    /** The largest answer read, in bytes. */
    private static final int ANSWER_LIMIT = 8 * 1024 * 1024;

    private final Transport transport;
    private final ClientIdProvider clientIds;

    SoundCloudApi(Transport transport, ClientIdProvider clientIds) {
        this.transport = transport;
        this.clientIds = clientIds;
    }

    /** The track, playlist or user behind a page address. */
    JsonObject resolve(String url) throws SoundCloudException {
        return object(call(HOST + "/resolve?url=" + encode(url)));
    }

    /** The full tracks of some ids, in the order the server gives. */
    List<JsonObject> tracks(List<Long> ids) throws SoundCloudException {
        // The ids are joined with commas, so [1, 2] asks for ids=1,2, and an empty list sends ids=
        // with nothing after it.
        var answer = call(HOST + "/tracks?ids="
                + ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        if (!answer.isJsonArray()) throw malformed(null);
        List<JsonObject> out = new ArrayList<>();
        // Elements that are not objects are skipped, so the list can be shorter than the ids asked
        // for.
        for (var element : answer.getAsJsonArray()) {
            if (element.isJsonObject()) out.add(element.getAsJsonObject());
        }
        return out;
    }

    /** The address of a transcoding's stream, for the track's authorization. */
    URI mediaLocation(Transcoding transcoding, String authorization) throws SoundCloudException {
        // Adds & when the transcoding address already has a query and ? otherwise, so the
        // authorization always becomes its own parameter.
        var url = transcoding.url() + (transcoding.url().contains("?") ? "&" : "?")
                + "track_authorization=" + encode(authorization);
        var answer = object(call(url));
        // A missing or non-string "url" field, or an address URI.create rejects, throws a
        // RuntimeException here, which is reported as MALFORMED.
        try {
            return URI.create(answer.get("url").getAsString());
        } catch (RuntimeException e) {
            throw malformed(e);
        }
    }

    /** Requests an address with the client id added, and once more with a fresh id if it is refused. */
    private JsonElement call(String url) throws SoundCloudException {
        // attempt only moves on after a 401, so at most two requests are made: the first 401
        // retries with the provider's next id and the second one gives up.
        for (int attempt = 0; ; attempt++) {
            var id = clientIds.get();
            URI uri;
            try {
                uri = URI.create(url + (url.contains("?") ? "&" : "?") + "client_id=" + encode(id));
            } catch (IllegalArgumentException e) {
                throw malformed(e);
            }
            // try-with-resources closes the reply on every path, including the continue that
            // retries.
            try (var reply = transport.get(uri, Map.of("Accept", "application/json"), true)) {
                int status = reply.status();
                if (status == 401) {
                    clientIds.reject(id);
                    if (attempt == 0) continue;
                    throw new SoundCloudException(SoundCloudException.Reason.CLIENT_ID,
                            "SoundCloud refuses the client id.");
                }
                if (status == 404) {
                    throw new SoundCloudException(SoundCloudException.Reason.NOT_FOUND,
                            "SoundCloud knows nothing at this link.");
                }
                if (status == 403 || status == 410) {
                    throw new SoundCloudException(SoundCloudException.Reason.UNAVAILABLE,
                            "SoundCloud does not give this out (HTTP " + status + ").");
                }
                if (status != 200) {
                    throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                            "SoundCloud answered HTTP " + status + ".");
                }
                return JsonParser.parseString(reply.text(ANSWER_LIMIT));
            } catch (SoundCloudException e) {
                // Passes the reasons set above through unchanged, so they are not wrapped again as
                // a network or parse failure.
                throw e;
            } catch (JsonParseException e) {
                throw malformed(e);
            } catch (IOException e) {
                throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                        "Cannot reach SoundCloud.", e);
            }
        }
    }

    /**
     * An array or a plain value where an object is expected becomes MALFORMED with no cause.
     */
    private static JsonObject object(JsonElement element) throws SoundCloudException {
        if (!element.isJsonObject()) throw malformed(null);
        return element.getAsJsonObject();
    }

    private static SoundCloudException malformed(Throwable cause) {
        return new SoundCloudException(SoundCloudException.Reason.MALFORMED,
                "SoundCloud gave an answer that cannot be read.", cause);
    }

    /**
     * Form encoding, so a space becomes + and & or = cannot split the parameter.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
