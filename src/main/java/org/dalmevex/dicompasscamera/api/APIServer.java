/*
 * Runs an embedded HTTP server on port 10080 that serves a JSON API and static web files. Each
 * request is first checked against the configured allowed remotes. Paths under /api are looked up
 * in the servlet map filled by register. For each request a fresh servlet instance is created, an
 * auth cookie is checked when the servlet asks for it, and the request input is passed in as a
 * stream. Other paths are served from the web zip file when it exists, otherwise from the app's
 * assets under "web", and errors come back as JSON GeneralRs bodies.
 */
package org.dalmevex.dicompasscamera.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dalmevex.dicompasscamera.DicompassCamera;
import org.dalmevex.dicompasscamera.config.AppConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIServer extends NanoHTTPD {

    private static final Logger log = LoggerFactory.getLogger(APIServer.class);

    /**
     * Keys are paths with the /api prefix removed, for example "/status" for "/api/status". Each
     * class needs an accessible no-argument constructor, since serve instantiates one per request.
     */
    private Map<String, Class<? extends org.dalmevex.dicompasscamera.api.Servlet>> servlets = new HashMap<>();
    private DicompassCamera app;
    /**
     * Dates in JSON bodies are written as yyyy-MM-dd HH:mm:ss.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public static final int PORT = 10080;
    public static final String API_PREFIX = "/api";
    public static final String MIME = "text/json;charset=utf-8";

    public APIServer(DicompassCamera app) {
        super(PORT);
        this.app = app;
    }

    /**
     * Picks the content type from the file extension, falling back to application/octet-stream for
     * anything not listed.
     */
    private String getMimeForExt(String uri) {
        return uri.endsWith(".html") ? "text/html" :
               uri.endsWith(".html") ? "text/html" :
               uri.endsWith(".css")  ? "text/css" :
               uri.endsWith(".js")   ? "application/javascript" :
               uri.endsWith(".dart") ? "application/dart" :
               uri.endsWith(".png")  ? "image/png" :
               uri.endsWith(".jpg")  ? "image/jpeg" :
               uri.endsWith(".xml")  ? "image/xml" :
               uri.endsWith(".json") ? "application/json" :
               uri.endsWith(".txt")  ? "text/plain" :
                                       "application/octet-stream";
    }

    @Override public Response serve(IHTTPSession session) {
        AppConfig appConfig = app.getConfig().get(AppConfig.class);

        // No list, a blank list or "*" lets every client through. Otherwise the client's IP
        // address or its host name must exactly match one entry.
        if (appConfig.getAllowedRemotes() != null && !appConfig.getAllowedRemotes().trim().isEmpty() && !"*".equals(appConfig.getAllowedRemotes())) {
            // Verify allowed IPs/hosts
            Set<String> allowedIps = new HashSet<>();
            for (String ip : appConfig.getAllowedRemotes().split(";")) {
                allowedIps.add(ip);
            }
            if (!allowedIps.contains(session.getRemoteIpAddress()) && !allowedIps.contains(session.getRemoteHostName())) {
                return newFixedLengthResponse(
                  Response.Status.UNAUTHORIZED,
                  MIME,
                  gson.toJson(new GeneralRs(
                    401,
                    "Request is not from allowed IP address [" + session.getRemoteIpAddress() + "] / host [" + session.getRemoteHostName() + "]"
                  ))
                );
            }
        }

        Response result;
        String uri = session.getUri();

        // The root, and an empty or missing path, serve index.html.
        if (uri == null || uri.isEmpty() || uri.equals("/")) uri = "/index.html";
        if (uri.startsWith(API_PREFIX)) {
            InputStream is;
            // On GET, the decoded query string becomes the servlet's input stream. Other methods
            // pass the request body, as long as NanoHTTPD delimits it (Content-Length).
            if (Method.GET.equals(session.getMethod()) && session.getQueryParameterString() != null) {
                try {
                    is = new ByteArrayInputStream(URLDecoder.decode(session.getQueryParameterString(), "UTF-8").getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME, gson.toJson(new GeneralRs(500, "UTF-8 encoding not supported")));
                }
            } else {
                // The body size comes from NanoHTTPD's HTTPSession class. readFully fails if the
                // stream ends before that many bytes arrive, and that failure becomes a 500.
                byte[] body = new byte[(int) ((HTTPSession) session).getBodySize()];
                try {
                    new DataInputStream(session.getInputStream()).readFully(body);
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME, gson.toJson(new GeneralRs(500, "Unable to read the request body")));
                }
                is = new ByteArrayInputStream(body);
            }

            // Lookup uses the path after the prefix, so "/api/x" with no registered "/x" gets a
            // 404.
            Class<? extends org.dalmevex.dicompasscamera.api.Servlet> clazz = servlets.get(uri.substring(API_PREFIX.length()));
            if (clazz != null) {
                try {
                    // Each request gets a new servlet instance, so instance fields do not carry
                    // over between requests.
                    org.dalmevex.dicompasscamera.api.Servlet s = clazz.newInstance();
                    if (s.requiresAuth(app)) {
                        // The token map is shared across request threads, so lookup, refresh and
                        // purge all happen under its lock.
                        synchronized(app.getAuthTokens()) {
                            // The token is read from the DCW cookie. A missing cookie or an
                            // unknown value gives null and a 401.
                            AuthToken reqToken = app.getAuthTokens().get(session.getCookies().read("DCW"));
                            if (reqToken == null || reqToken.isExpired()) {
                                return newFixedLengthResponse(
                                  Response.Status.UNAUTHORIZED,
                                  MIME,
                                  gson.toJson(new GeneralRs(
                                    401,
                                    "Servlet " + s.getClass().getSimpleName() + " requires authentication"
                                  ))
                                );
                            } else {
                                // The cookie is sent back, and touch pushes the token's expiry
                                // forward by its validity, giving a sliding session.
                                session.getCookies().set("DCW", reqToken.getToken(), 1);
                                reqToken.touch();

                                // Expired tokens of all clients are dropped here, but only while
                                // serving an authenticated request.
                                for (Iterator<Map.Entry<String, AuthToken>> iter = app.getAuthTokens().entrySet().iterator(); iter.hasNext(); ) {
                                    Map.Entry<String, AuthToken> entry = iter.next();
                                    if (entry.getValue().isExpired()) iter.remove();
                                }
                            }
                        }
                    }

                    result = s.serve(app, gson, is, session);

                    // CORS and no-cache headers are added only to successful servlet responses,
                    // not to the error responses.
                    result.addHeader("Access-Control-Allow-Origin", app.getConfig().get(AppConfig.class).getAllowOrigin());
                    result.addHeader("Access-Control-Allow-Credentials", "true");
                    result.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
                    result.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                } catch (Exception e) {
                    log.error("API server error", e);
                    // Any exception while creating or running the servlet becomes a generic 500,
                    // with the details only in the log.
                    result = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME, gson.toJson(new GeneralRs(500, "Internal server error")));
                }
            } else {
                result = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME, gson.toJson(new GeneralRs(404, "Not found: " + uri)));
            }
        } else if (uri.startsWith(".")) {
            result = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME, gson.toJson(new GeneralRs(400, "Bad request: " + uri)));
        } else if (DicompassCamera.WEB_FILE.exists()) {
            // Try to load the resource from the zip file
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(DicompassCamera.WEB_FILE);
                // Zip entry names have no leading slash, so "/index.html" is looked up as
                // "index.html".
                ZipEntry ze = zipFile.getEntry(uri.substring(1));
                if (ze == null) throw new RuntimeException("Zip file " + DicompassCamera.WEB_FILE + " does not contain " + uri.substring(1));
                // The zip file is closed with the entry's stream, which NanoHTTPD closes once sent.
                final ZipFile zip = zipFile;
                result = newChunkedResponse(Response.Status.OK, getMimeForExt(uri), new FilterInputStream(zipFile.getInputStream(ze)) {
                    @Override public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            zip.close();
                        }
                    }
                });
            } catch (Exception e) {
                log.warn("Unable to access " + uri, e);
                // On failure the zip is closed here, since no response stream has taken ownership
                // of it.
                if (zipFile != null) try { zipFile.close(); } catch (IOException ignored) { }
                result = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME, gson.toJson(new GeneralRs(404, "Not found: " + uri)));
            }
        } else {
            try {
                // Without the zip, files are read from the app assets under web/.
                InputStream is = app.getAssets().open("web" + uri);
                result = newChunkedResponse(Response.Status.OK, getMimeForExt(uri), is);
            } catch (Exception e) {
                log.warn("Unable to access " + uri, e);
                result = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME, gson.toJson(new GeneralRs(404, "Not found: " + uri)));
            }
        }

        return result;
    }

    /**
     * A later call with the same path replaces the earlier class.
     */
    public void register(String path, Class<? extends org.dalmevex.dicompasscamera.api.Servlet> cls) {
        servlets.put(path, cls);
    }
}
