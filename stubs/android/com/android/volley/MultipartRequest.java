/*
 * Stand-in for a multipart/form-data POST request on Volley; no Volley release has one. It builds
 * a real multipart body from string and file parts, in the order they were added, and delivers the
 * response (the Location header when the server sends one, otherwise the body text) with its HTTP
 * status (Response.Listener.onResponseWithStatusCode).
 */
package com.android.volley;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class MultipartRequest extends Request<String> {

    private static final String CRLF = "\r\n";

    private final Response.Listener<String> mListener;
    private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private int mStatusCode;

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
    }

    public void addStringPart(String name, String value) throws IOException {
        writePartHeader("form-data; name=\"" + name + "\"", "application/json; charset=UTF-8", false);
        mBody.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        mBody.write(CRLF.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the file now, so that every retry sends the same bytes. */
    public void addFilePart(String name, File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        writePartHeader("form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"", "image/jpeg", true);
        mBody.write(bytes);
        mBody.write(CRLF.getBytes(StandardCharsets.UTF_8));
    }

    private void writePartHeader(String disposition, String contentType, boolean binary) throws IOException {
        StringBuilder header = new StringBuilder();
        header.append("--").append(mBoundary).append(CRLF)
                .append("Content-Disposition: ").append(disposition).append(CRLF)
                .append("Content-Type: ").append(contentType).append(CRLF);
        if (binary) {
            header.append("Content-Transfer-Encoding: binary").append(CRLF);
        }
        header.append(CRLF);
        mBody.write(header.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(mBody.toByteArray(), 0, mBody.size());
        byte[] end = ("--" + mBoundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        mStatusCode = response.statusCode;
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data, StandardCharsets.UTF_8);
        }
        String location = response.headers == null ? null : response.headers.get("Location");
        return Response.success(location != null ? location : text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
            // Volley's own Response.Listener declares only onResponse, so this second call with
            // the status code works only against the Listener this stub compiles with.
            mListener.onResponseWithStatusCode(response, mStatusCode);
        }
    }
}
