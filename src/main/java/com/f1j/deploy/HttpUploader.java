/*
 * Sends a server profile's query string as a form-encoded POST to the profile's base URL and turns
 * failures into ActuateException codes. setRequest must supply a non-null profile before run is
 * called. Redirects are not followed, so on a redirect the Location header can be inspected for an
 * errorcode parameter.
 */
package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUploader implements Uploader {
    protected ServerProfile request = null;

    /**
     * Rejects null, so run's state check fails only when setRequest was never called.
     */
    public void setRequest(ServerProfile request) {
        if (request == null) {
            throw new IllegalArgumentException();
        } else {
            this.request = request;
            return;
        }
    }

    public void run() throws IOException, ActuateException {
        if (request == null) {
            throw new IllegalStateException();
        }
        HttpURLConnection httprequest = null;
        OutputStream os = null;
        try {
            URL url = request.toBaseUrl();
            httprequest = (HttpURLConnection) url.openConnection();
            httprequest.setDoOutput(true);
            httprequest.setAllowUserInteraction(false);
            httprequest.setUseCaches(false);
            httprequest.setInstanceFollowRedirects(false);
            httprequest.setRequestMethod("POST");
            httprequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // A failure to connect becomes code 0 with the app server and port, not an
            // IOException.
            boolean isConnected;
            try {
                httprequest.connect();
                isConnected = true;
            } catch (IOException _e) {
                isConnected = false;
            }
            if (!isConnected) {
                throw new ActuateException(0,
                        request.getAppServer(), Integer.toString(request.getAppServerPort()));
            }
            os = httprequest.getOutputStream();
            os.write(request.getQueryString().getBytes("UTF-8"));
            os.flush();
            int responseCode = httprequest.getResponseCode();
            // Any status other than 200 is a failure, redirects included.
            if (responseCode != 200) {
                // The error is reported through the redirect target
                String location = httprequest.getHeaderField("Location");
                if (location != null && location.length() > 0) {
                    // The checks run in order, so a Location holding several codes maps to the
                    // first match: JTL_503 gives 1, 8007 gives 2, 3009 gives 3.
                    if (location.indexOf("&errorcode=JTL_503") != -1) {
                        throw new ActuateException(1,
                                request.getReportServer(), Integer.toString(request.getReportServerPort()));
                    }
                    if (location.indexOf("&errorcode=8007") != -1) {
                        throw new ActuateException(2,
                                request.getVolumeName(), request.getReportServer());
                    }
                    if (location.indexOf("&errorcode=3009") != -1) {
                        throw new ActuateException(3,
                                request.getUserName());
                    }
                }
                // Code 4 covers an empty or missing Location, or one with no recognised code.
                throw new ActuateException(4);
            }
        } finally {
            // Errors while closing the stream are ignored so they cannot replace an exception from
            // the try block; the connection is disconnected in every case.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException _ex) {
                }
                os = null;
            }

            if (httprequest != null) {
                httprequest.disconnect();
                httprequest = null;
            }
        }
    }
}
