package org.atmosphere.protocol;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.cpr.FrameworkConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSE event production and native-response access for protocol adapters.
 *
 * <p>Events are written in one call to the un-wrapped servlet response when one
 * is reachable, and through the Atmosphere response otherwise.</p>
 */
public final class SseEvents {
    /** The {@code Accept} value that requests an event-stream. */
    public static final String TEXT_EVENT_STREAM = "text/event-stream";

    private static final Logger logger = LoggerFactory.getLogger(SseEvents.class);

    private SseEvents() {
        // utility
    }

    /**
     * Produces a well-formed SSE event for {@code data}: a {@code event: message}
     * line, one {@code data:} line per embedded newline (a bare newline would end
     * the event early), and the blank line that dispatches it.
     */
    public static String message(String data) {
        // The extra 23 chars cover the fixed text for single-line data: 15 for the event line, 6
        // for "data: " and 2 newlines.
        var event = new StringBuilder(data.length() + 23).append("event: message\n");
        // The split limit of -1 keeps trailing empty strings, so "a\n" gives two data lines, the
        // last empty, and empty data still gives one "data: " line. CRLF is listed before CR so it
        // counts as a single break.
        for (var line : data.split("\r\n|\r|\n", -1)) {
            event.append("data: ").append(line).append('\n');
        }
        return event.append('\n').toString();
    }

    /**
     * Delivers {@code message} to {@code resource}: as one SSE event when the
     * client requested an event-stream, otherwise verbatim through the response
     * writer.
     *
     * @param resource the request being answered
     * @param message the message to deliver
     * @throws IOException if the response cannot be written
     */
    public static void deliver(AtmosphereResource resource, String message) throws IOException {
        var response = resource.getResponse();
        if (isEventStream(resource)) {
            write(response, message(message));
        } else {
            var writer = response.getWriter();
            writer.write(message);
            writer.flush();
        }
    }

    /**
     * Whether {@code resource} was suspended specifically for an event-stream, so a
     * delivered value belongs in an SSE frame. WebSocket deliveries on a
     * multi-transport resource keep writing verbatim and are never wrapped.
     */
    static boolean isEventStream(AtmosphereResource resource) {
        var transport = resource.transport();
        var request = resource.getRequest();
        // WebSocket checks come first, so a request carrying a WebSocket message is never framed,
        // even when the transport is SSE.
        if (request == null || transport == AtmosphereResource.TRANSPORT.WEBSOCKET
                || request.getAttribute(FrameworkConfig.WEBSOCKET_MESSAGE) != null) {
            return false;
        }
        if (transport == AtmosphereResource.TRANSPORT.SSE) {
            return true;
        }
        var accept = request.getHeader("Accept");
        // Locale.ROOT keeps case folding independent of the default locale. A substring match also
        // accepts lists and parameters such as "text/event-stream;q=0.9".
        return accept != null && accept.toLowerCase(Locale.ROOT).contains(TEXT_EVENT_STREAM);
    }

    /**
     * Starts an event-stream on the Atmosphere response and, when reachable, on the
     * native servlet response as well.
     */
    public static void begin(AtmosphereResponse response) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(TEXT_EVENT_STREAM);
        response.setCharacterEncoding("UTF-8");

        // The same headers go on the native response because write sends events straight to it,
        // bypassing the Atmosphere wrapper.
        nativeResponse(response).ifPresent(native_ -> {
            native_.setStatus(HttpServletResponse.SC_OK);
            native_.setContentType(TEXT_EVENT_STREAM);
            native_.setCharacterEncoding("UTF-8");
        });
    }

    /**
     * Writes complete SSE events directly to the native response, or through
     * {@code response} itself when no native response is reachable.
     */
    public static void write(AtmosphereResponse response, String events) throws IOException {
        var native_ = nativeResponse(response);
        if (native_.isEmpty()) {
            logger.debug("No native response under {}; writing SSE events through it", response.uuid());
            var writer = response.getWriter();
            writer.write(events);
            writer.flush();
            return;
        }
        if (usesStream(response)) {
            var out = native_.get().getOutputStream();
            // The bytes are UTF-8 to match the charset that begin declares.
            out.write(events.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } else {
            var writer = native_.get().getWriter();
            writer.write(events);
            writer.flush();
        }
    }

    /**
     * The un-wrapped servlet response behind {@code response}, if one is reachable.
     */
    static Optional<HttpServletResponse> nativeResponse(AtmosphereResponse response) {
        var target = response.getResponse();
        // A response that returns itself has no separate native layer, so events must go through
        // the wrapper.
        if (target == response || target instanceof Proxy) {
            return Optional.empty();
        }
        return target instanceof HttpServletResponse servletResponse
                ? Optional.of(servletResponse)
                : Optional.empty();
    }

    private static boolean usesStream(AtmosphereResponse response) {
        var request = response.request();
        var useStream = request == null ? null : request.getAttribute("org.atmosphere.useStream");
        // A missing request or attribute means the output stream is used. Only an explicit
        // Boolean.FALSE selects the writer.
        return !Boolean.FALSE.equals(useStream);
    }
}
