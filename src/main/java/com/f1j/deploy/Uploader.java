/*
 * Uploader contract: supply a request with setRequest, then call run.
 */
package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;
import com.calnodor.util.F1Exception;

import java.io.IOException;

public interface Uploader {
    void setRequest(ServerProfile request);

    void run() throws IOException, ActuateException, F1Exception;
}
