package org.atmosphere.cpr;

/**
 * A request being answered, with the response and the transport it came over.
 */
public class AtmosphereResource {
    /** The transport of a resource. UNDEFINED names neither, so the Accept header decides. */
    public enum TRANSPORT { WEBSOCKET, SSE, UNDEFINED }

    private final AtmosphereResponse response;
    private final TRANSPORT transport;

    public AtmosphereResource(AtmosphereResponse response, TRANSPORT transport) {
        this.response = response;
        this.transport = transport;
    }

    public AtmosphereResponse getResponse() {
        return response;
    }

    /** The request behind the response, or {@code null} when there is none. */
    public AtmosphereRequest getRequest() {
        return response.request();
    }

    public TRANSPORT transport() {
        return transport;
    }
}
