/*
 * Replacement for the PMX delivery server (part of pmxserver, see PmxServer): the small HTTP/1.1
 * layer. It reads one request per connection and writes the answer with its header names exactly
 * as given ("ETag", not "Etag"), because AbsRequest.saveETag compares the header name
 * case-sensitively with PmxHeader.HEADER_KEY_ETAG.
 */
package pmxserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Request and response of the PMX server replacement, read from and written to a socket. */
final class PmxHttp {

    private static final int MAX_LINE = 16 * 1024;
    private static final int MAX_BODY = 8 * 1024 * 1024;

    private PmxHttp() {
    }

    /** One HTTP request. */
    static final class Request {
        String mMethod;
        String mTarget;
        String mPath;
        final Map<String, String> mParams = new LinkedHashMap<>();
        final Map<String, String> mHeaders = new HashMap<>();
        byte[] mBody = new byte[0];

        String header(String name) {
            return mHeaders.get(name.toLowerCase(Locale.ROOT));
        }

        String param(String name) {
            return mParams.get(name);
        }

        String bodyString() {
            return new String(mBody, StandardCharsets.UTF_8);
        }
    }

    /** One HTTP response. */
    static final class Response {
        final int mStatus;
        final Map<String, String> mHeaders = new LinkedHashMap<>();
        byte[] mBody;

        Response(int status, String contentType, byte[] body) {
            mStatus = status;
            mBody = body == null ? new byte[0] : body;
            if (contentType != null) {
                mHeaders.put("Content-Type", contentType);
            }
        }

        boolean isJson() {
            String type = mHeaders.get("Content-Type");
            return type != null && type.startsWith("application/json");
        }
    }

    static Request read(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        Request request = new Request();
        request.mMethod = parts[0].toUpperCase(Locale.ROOT);
        request.mTarget = parts[1];
        readHeaders(in, request);
        splitTarget(request);
        if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        request.mBody = readBody(in, request);
        return request;
    }

    private static void readHeaders(InputStream in, Request request) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                request.mHeaders.put(name, line.substring(colon + 1).trim());
            }
        }
    }

    private static void splitTarget(Request request) {
        String target = request.mTarget;
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        String query = question < 0 ? "" : target.substring(question + 1);
        request.mPath = decode(path.replaceAll("/{2,}", "/"), false);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals), true);
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1), true);
            request.mParams.put(name, value);
        }
    }

    static String decode(String text, boolean form) {
        try {
            return URLDecoder.decode(form ? text : text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readBody(InputStream in, Request request) throws IOException {
        String length = request.header("Content-Length");
        if (length == null) {
            return new byte[0];
        }
        int size;
        try {
            size = Integer.parseInt(length.trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad Content-Length: " + length);
        }
        if (size < 0 || size > MAX_BODY) {
            throw new IOException("body too large: " + size);
        }
        return readFully(in, size);
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int offset = 0;
        while (offset < size) {
            int read = in.read(data, offset, size - offset);
            if (read < 0) {
                throw new IOException("body ended early");
            }
            offset += read;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int length = line.length();
                if (length > 0 && line.charAt(length - 1) == '\r') {
                    line.setLength(length - 1);
                }
                return line.toString();
            }
            if (line.length() >= MAX_LINE) {
                throw new IOException("line too long");
            }
            line.append((char) c);
        }
        return line.length() == 0 ? null : line.toString();
    }

    static void write(Response response, boolean withBody, OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.mStatus).append(' ').append(reason(response.mStatus)).append("\r\n");
        boolean bodyAllowed = response.mStatus != 304 && response.mStatus != 204;
        for (Map.Entry<String, String> header : response.mHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (bodyAllowed) {
            head.append("Content-Length: ").append(response.mBody.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (bodyAllowed && withBody) {
            out.write(response.mBody);
        }
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 100: return "Continue";
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 422: return "Unprocessable Entity";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }
}
