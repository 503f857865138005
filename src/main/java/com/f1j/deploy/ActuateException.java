package com.f1j.deploy;

/**
 * A deployment failure reported by the report server or the application server: 0 the
 * application server can't be reached, 1 the report server can't be reached, 2 unknown volume,
 * 3 login refused, 4 other server error, 5 the server only speaks the older protocol.
 */
public class ActuateException extends DeployException {
    /**
     * Each constructor passes its code and arguments unchanged to DeployException.
     */
    public ActuateException(int errorCode) {
        super(errorCode);
    }

    public ActuateException(int errorCode, String arg) {
        super(errorCode, arg);
    }

    public ActuateException(int errorCode, String arg1, String arg2) {
        super(errorCode, arg1, arg2);
    }
}
