/*
 * Assembles the whole request body in memory when Volley asks for it and passes the response to
 * the listener untouched. Subclasses supply the content by overriding getParams for text fields
 * and getFileParts for files. getBody writes each entry through writePart and then closes the body
 * with the final boundary. The boundary is fixed once per instance, so the header from
 * getBodyContentType and the separators in getBody always match.
 */
package com.peldatro.americanbbw.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.peldatro.americanbbw.exApplication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * multipart/form-data POST to baseUrl + partialUrl: the text fields of getParams, then the files
 * of getFileParts. The listener gets the raw response.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;
    /**
     * Built once at construction from the current time, so every part separator and the
     * Content-Type header of one request use the same value.
     */
    private final String boundary = "----americanbbw" + System.currentTimeMillis();

    /**
     * One file entry: the name sent as filename, the raw bytes and an optional Content-Type for
     * that part.
     */
    public static class FilePart {
        final String fileName;
        final byte[] content;
        final String mimeType;

        public FilePart(String fileName, byte[] content, String mimeType) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = mimeType;
        }
    }

    public MultipartRequest(String partialUrl,
                            Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        // partialUrl is appended directly, so it carries no leading slash when baseUrl ends in
        // one.
        super(Request.Method.POST, exApplication.baseUrl + partialUrl, errorListener);
        this.listener = listener;

        // The response is not stored in Volley's cache.
        setShouldCache(false);
        // Same policy as ApiRequest: 5000 ms per attempt, one retry.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
    }

    /**
     * Files to send, keyed by part name. Null sends none.
     */
    protected Map<String, FilePart> getFileParts() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Volley's default getParams returns null, so a subclass that sends only files skips this
        // loop.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet())
                writePart(out, "name=\"" + param.getKey() + "\"", null, param.getValue().getBytes(StandardCharsets.UTF_8));
        }
        Map<String, FilePart> files = getFileParts();
        if (files != null) {
            for (Map.Entry<String, FilePart> file : files.entrySet()) {
                FilePart part = file.getValue();
                // The map key becomes the form field name and fileName the filename attribute,
                // both quoted without escaping.
                writePart(out, "name=\"" + file.getKey() + "\"; filename=\"" + part.fileName + "\"", part.mimeType, part.content);
            }
        }
        // A closing boundary is written even with no parts at all, giving a body of just
        // "--boundary--\r\n".
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private void writePart(ByteArrayOutputStream out, String disposition, String mimeType, byte[] content) {
        // A text field user=ann produces "--B\r\nContent-Disposition: form-data;
        // name=\"user\"\r\n\r\nann\r\n". A file part adds "; filename=..." and a Content-Type line
        // before the blank line.
        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (mimeType == null ? "" : "Content-Type: " + mimeType + "\r\n") + "\r\n");
        out.write(content, 0, content.length);
        write(out, "\r\n");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole NetworkResponse, with status, headers and bytes, is the result. The cache
        // entry is built, but the constructor turned caching off.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
