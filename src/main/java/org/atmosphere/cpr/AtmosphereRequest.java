package org.atmosphere.cpr;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The Atmosphere view of a servlet request.
 */
public class AtmosphereRequest extends HttpServletRequestWrapper {
    public AtmosphereRequest(HttpServletRequest request) {
        super(request);
    }
}
