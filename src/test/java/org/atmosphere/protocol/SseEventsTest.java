/*
 * These tests pin down how SseEvents frames text as server-sent events, decides per resource
 * whether to frame or pass text through, sets up an event-stream response, and picks where bytes
 * go. Every test shares one mocked servlet request and response. Before each test, their writer
 * and output stream are wired to in-memory sinks. The deliver helper reads both sinks and then
 * empties them, so one test can check several deliveries in a row.
 */
package org.atmosphere.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.atmosphere.cpr.AtmosphereResource.TRANSPORT.SSE;
import static org.atmosphere.cpr.AtmosphereResource.TRANSPORT.UNDEFINED;
import static org.atmosphere.cpr.AtmosphereResource.TRANSPORT.WEBSOCKET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.cpr.FrameworkConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SseEventsTest {
    /**
     * The expected frame for "hi" is an event line, one data line, and a blank line that closes
     * the event.
     */
    private static final String FRAMED = "event: message\ndata: hi\n\n";

    private final HttpServletRequest servletRequest = mock(HttpServletRequest.class);
    private final HttpServletResponse servletResponse = mock(HttpServletResponse.class);
    /**
     * Both sinks are read together, so a check passes whichever route, writer or stream, the code
     * under test takes.
     */
    private final StringWriter written = new StringWriter();
    private final ByteArrayOutputStream streamed = new ByteArrayOutputStream();

    @BeforeEach
    void sinks() throws IOException {
        when(servletResponse.getWriter()).thenReturn(new PrintWriter(written));
        // The stream reports ready and ignores listeners, so writes are accepted at once with no
        // async callback.
        when(servletResponse.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                streamed.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        });
    }

    /**
     * Each call wraps the same mocks, so header and attribute stubs set on servletRequest reach
     * every response built afterwards.
     */
    private AtmosphereResponse response() {
        return new AtmosphereResponse(servletResponse, new AtmosphereRequest(servletRequest));
    }

    /** Delivers "hi" and returns what reached the native writer and stream, then clears them. */
    private String deliver(AtmosphereResource resource) throws IOException {
        SseEvents.deliver(resource, "hi");
        // Clearing both sinks after reading keeps one delivery's output from leaking into the
        // next.
        var sent = written + streamed.toString(UTF_8);
        written.getBuffer().setLength(0);
        streamed.reset();
        return sent;
    }

    @Test
    void messageGivesOneDataLinePerLine() {
        // A CRLF counts as one break, and a trailing newline leaves an empty last line, so
        // "a\nb\r\nc\n" gives four data lines. An empty string still yields one empty data line.
        assertEquals("event: message\ndata: a\ndata: b\ndata: c\ndata: \n\n", SseEvents.message("a\nb\r\nc\n"));
        assertEquals("event: message\ndata: \n\n", SseEvents.message(""));
    }

    @Test
    void deliverFramesEventStreams() throws IOException {
        assertEquals(FRAMED, deliver(new AtmosphereResource(response(), SSE)));
        // The Accept check ignores case and the ";q=0.9" parameter, and the UNDEFINED transport
        // falls back to that header.
        when(servletRequest.getHeader("Accept")).thenReturn("TEXT/Event-Stream;q=0.9");
        assertEquals(FRAMED, deliver(new AtmosphereResource(response(), UNDEFINED)));
    }

    @Test
    void deliverKeepsOtherRequestsVerbatim() throws IOException {
        // The Accept header is not stubbed yet, so the mock returns null and UNDEFINED stays
        // verbatim.
        assertEquals("hi", deliver(new AtmosphereResource(response(), UNDEFINED)));
        // An SSE transport whose response has a null request is also sent verbatim.
        assertEquals("hi", deliver(new AtmosphereResource(new AtmosphereResponse(servletResponse, null), SSE)));
        when(servletRequest.getHeader("Accept")).thenReturn(SseEvents.TEXT_EVENT_STREAM);
        // WEBSOCKET ignores an event-stream Accept header.
        assertEquals("hi", deliver(new AtmosphereResource(response(), WEBSOCKET)));
        // Once the request carries a WebSocket message attribute, even an SSE transport is sent
        // verbatim.
        when(servletRequest.getAttribute(FrameworkConfig.WEBSOCKET_MESSAGE)).thenReturn("hi");
        assertEquals("hi", deliver(new AtmosphereResource(response(), SSE)));
    }

    @Test
    void beginSetsEventStreamOnWrapperAndNative() {
        SseEvents.begin(response());
        // The wrapper passes each call on, so the native response sees it twice.
        verify(servletResponse, times(2)).setStatus(200);
        verify(servletResponse, times(2)).setContentType("text/event-stream");
        verify(servletResponse, times(2)).setCharacterEncoding("UTF-8");
    }

    @Test
    void writeSendsUtf8BytesToNativeStream() throws IOException {
        // "é" is two bytes in UTF-8, so comparing bytes checks the encoding, not just the
        // characters.
        SseEvents.write(response(), "data: é\n\n");
        assertArrayEquals("data: é\n\n".getBytes(UTF_8), streamed.toByteArray());
        assertEquals("", written.toString());
    }

    @Test
    void writeUsesNativeWriterWhenStreamIsOff() throws IOException {
        // A FALSE "org.atmosphere.useStream" attribute routes output to the native writer.
        when(servletRequest.getAttribute("org.atmosphere.useStream")).thenReturn(Boolean.FALSE);
        SseEvents.write(response(), "data: é\n\n");
        assertEquals("data: é\n\n", written.toString());
        assertEquals(0, streamed.size());
    }

    @Test
    void writeGoesThroughWrapperWhenNativeIsProxy() throws IOException {
        // Only getWriter answers, so reaching for the native stream would fail.
        var proxy = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (self, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(written) : null);
        // The request stubs match the stream test, so only the proxy makes the output fall back to
        // the wrapper's writer.
        SseEvents.write(new AtmosphereResponse(proxy, new AtmosphereRequest(servletRequest)), "x");
        assertEquals("x", written.toString());
    }
}
