package org.atmosphere.cpr;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.util.UUID;

/**
 * The Atmosphere view of a servlet response, tied to the request it answers.
 */
public class AtmosphereResponse extends HttpServletResponseWrapper {
    private final AtmosphereRequest request;
    // Made once, so log lines about this response can be matched up.
    private final String uuid = UUID.randomUUID().toString();

    public AtmosphereResponse(HttpServletResponse response, AtmosphereRequest request) {
        super(response);
        this.request = request;
    }

    /** The id that names this response. */
    public String uuid() {
        return uuid;
    }

    /** The request this response answers, or {@code null} when there is none. */
    public AtmosphereRequest request() {
        return request;
    }
}
