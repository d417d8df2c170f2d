package org.dalmevex.dicompasscamera.flashair;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the concrete subclass, so execute can return it already typed for the caller.
 */
public abstract class FACommand<T extends FACommand> {
    private static final Logger log = LoggerFactory.getLogger(FACommand.class);

    /**
     * Lines are joined with "\n" and the terminators are dropped, so a body "A\r\nB\n" becomes
     * "A\nB". Any exception, including an HTTP error status raised from getInputStream, is wrapped
     * with the URL.
     */
    private static String getCommandResponse(FAContext context, String command) {
        try {
            URL url = new URL(command);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(FlashAirUtils.READ_TIMEOUT);
            conn.setConnectTimeout(FlashAirUtils.CONNECT_TIMEOUT);

            try {
                // If either credential is null or empty, the request goes out with no
                // Authorization header.
                if (context.getUsername() != null && !context.getUsername().isEmpty()
                        && context.getPassword() != null && !context.getPassword().isEmpty()) {
                    // NO_WRAP keeps the Base64 text on one line, so the header value holds no line
                    // break.
                    String authorizationString = "Basic " + Base64.encodeToString((context.getUsername()
                            + ":" + context.getPassword()).getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", authorizationString);
                }

                InputStream inputStream = conn.getInputStream();

                BufferedReader bufreader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer strbuf = new StringBuffer();

                String str;
                while ((str = bufreader.readLine()) != null) {
                    if (strbuf.length() > 0) {
                        strbuf.append("\n");
                    }
                    strbuf.append(str);
                }

                return strbuf.toString();
            } finally {
                // Runs whether reading returned or threw.
                conn.disconnect();
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to load response from URL: " + command, e);
        }
    }

    public T execute(FAContext context) {
        // getCommand is called twice, once here and once for the log, so it must give the same
        // string with no side effects.
        String response = getCommandResponse(context, "http://" + context.getHost() + getCommand(context));
        log.debug("http://" + context.getHost() + getCommand(context) + " => " + response);
        parseResponse(context, response);
        // This unchecked cast holds as long as each subclass passes itself as T.
        return (T) this;
    }

    protected abstract String getCommand(FAContext context);

    /**
     * Commands that need nothing from the body can leave this empty.
     */
    protected void parseResponse(FAContext context, String response) {
    }
}
