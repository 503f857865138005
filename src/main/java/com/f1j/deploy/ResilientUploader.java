/*
 * Runs an HttpUploader through AbstractTask.runAction and passes setRequest straight to it.
 * runTask narrows whatever runAction throws to the types run declares. F1Exception,
 * ActuateException, IOException and runtime exceptions pass through unchanged, and any other
 * checked exception becomes UnsupportedOperationException.
 */
package com.f1j.deploy;

import com.f1j.deploy.profile.ServerProfile;
import com.calnodor.util.F1Exception;

import java.io.IOException;

public class ResilientUploader extends AbstractTask implements Uploader {
    private Uploader delegate;

    {
        delegate = new HttpUploader();
    }

    public void setRequest(ServerProfile request) {
        delegate.setRequest(request);
    }

    public void run() throws IOException, ActuateException, F1Exception {
        runTask(new Task() {
            public void execute() throws Exception {
                delegate.run();
            }
        });
    }

    protected void runTask(Task task) throws IOException, ActuateException, F1Exception {
        try {
            super.runAction(task);
            return;
        } catch (F1Exception f1exception) {
            throw f1exception;
        } catch (ActuateException actuateexception) {
            throw actuateexception;
        } catch (IOException ioexception) {
            throw ioexception;
        } catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (Exception exception) {
            throw new UnsupportedOperationException();
        }
    }
}
