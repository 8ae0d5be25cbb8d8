/*
 * Small replacement of the Fast Android Networking library (no registry serves it), written
 * from this app's calls only: the post and multipart builders, executeForJSONObject and
 * getAsJSONObject. It sends real HTTP through the JDK's HttpURLConnection.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A built POST request whose response is read as a JSONObject.
 */
public class ANRequest {

    private final String url;
    private final Map<String, String> headers;
    private final JSONObject jsonBody;
    private final Map<String, String> bodyParameters;
    private final Map<String, String> multipartParameters;
    private final Map<String, File> multipartFiles;
    private final boolean multipart;

    private ANRequest(PostRequestBuilder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.jsonBody = builder.jsonBody;
        this.bodyParameters = builder.bodyParameters;
        this.multipartParameters = null;
        this.multipartFiles = null;
        this.multipart = false;
    }

    private ANRequest(MultiPartBuilder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.jsonBody = null;
        this.bodyParameters = null;
        this.multipartParameters = builder.multipartParameters;
        this.multipartFiles = builder.multipartFiles;
        this.multipart = true;
    }

    /**
     * Sends the request on the calling thread. A 2xx status gives the body as a JSONObject; any
     * other status gives an ANError with a null message and the body as its error body; a
     * connection, file or parse failure gives an ANError carrying that exception.
     */
    public ANResponse<JSONObject> executeForJSONObject() {
        HttpURLConnection connection = null;
        try {
            byte[] body;
            String contentType;
            if (multipart) {
                String boundary = UUID.randomUUID().toString();
                contentType = "multipart/form-data; boundary=" + boundary;
                body = multipartBody(boundary);
            } else if (jsonBody != null) {
                contentType = "application/json; charset=utf-8";
                body = jsonBody.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                contentType = "application/x-www-form-urlencoded";
                body = formBody();
            }

            // No connect or read timeout is set, and HttpURLConnection's default of 0 waits
            // without limit. The library's OkHttp client, by contrast, does time out.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                return new ANResponse<JSONObject>(new JSONObject(read(connection.getInputStream())));
            }
            ANError error = new ANError();
            error.setErrorBody(read(connection.getErrorStream()));
            return new ANResponse<JSONObject>(error);
        } catch (Exception e) {
            return new ANResponse<JSONObject>(new ANError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the request on a background thread and hands the outcome to the listener on the
     * main thread.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts a fresh thread, whereas the library runs requests on its own executor.
        // As in the library, the listener is called on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ANResponse<JSONObject> response = executeForJSONObject();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            listener.onResponse(response.getResult());
                        } else {
                            listener.onError(response.getError());
                        }
                    }
                });
            }
        }).start();
    }

    private byte[] formBody() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] multipartBody(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> parameter : multipartParameters.entrySet()) {
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n"
                    + parameter.getValue() + "\r\n");
        }
        for (Map.Entry<String, File> file : multipartFiles.entrySet()) {
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(file.getValue());
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a POST with a JSON body (application/json) or form parameters
     * (application/x-www-form-urlencoded).
     */
    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private JSONObject jsonBody;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        /** Accepted; has no effect. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    /**
     * Builds a multipart/form-data POST of text parts and file parts.
     */
    public static class MultiPartBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> multipartParameters = new LinkedHashMap<>();
        private final Map<String, File> multipartFiles = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            multipartParameters.put(key, value);
            return this;
        }

        /** One text part per entry. */
        public MultiPartBuilder addMultipartParameter(Map<String, String> parameters) {
            multipartParameters.putAll(parameters);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            multipartFiles.put(key, file);
            return this;
        }

        /** Accepted; has no effect. */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
