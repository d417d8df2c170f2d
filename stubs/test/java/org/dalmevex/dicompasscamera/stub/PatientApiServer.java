package org.dalmevex.dicompasscamera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the patient lookup API (MetaDataConfig.apiServer), used by tests and by hand. It
 * answers GET ?field=pid&amp;q=PREFIX with the records of a JSON data file (an array in the form
 * impl.PIDAutoCompleteImpl.searchAPI parses) whose PatientID starts with PREFIX.
 * By hand: java ... PatientApiServer PORT DATA.json
 */
public class PatientApiServer extends NanoHTTPD {

    private final JsonArray records;

    public PatientApiServer(int port, InputStream data) throws IOException {
        super("127.0.0.1", port);
        try {
            records = JsonParser.parseReader(new InputStreamReader(data, "UTF-8")).getAsJsonArray();
        } finally {
            data.close();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String q = session.getParms().get("q");
        if (!"pid".equals(session.getParms().get("field")) || q == null)
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "expected field=pid&q=");
        JsonArray found = new JsonArray();
        for (JsonElement record : records) {
            if (record.getAsJsonObject().get("PatientID").getAsString().startsWith(q)) found.add(record);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", found.toString());
    }

    public static void main(String[] args) throws IOException {
        new PatientApiServer(Integer.parseInt(args[0]), new FileInputStream(args[1])).start(SOCKET_READ_TIMEOUT, false);
    }
}
