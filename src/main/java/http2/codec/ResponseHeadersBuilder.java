package http2.codec;

public class ResponseHeadersBuilder {
    /** Response headers with this status and nothing else yet. */
    public ResponseHeaders status(CharSequence status) {
        ResponseHeaders headers = new ResponseHeaders();
        headers.status(status);
        return headers;
    }
}
