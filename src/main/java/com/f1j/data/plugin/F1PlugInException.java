package com.f1j.data.plugin;

/**
 * An error raised by or for a data plug-in, with an error code as in F1Exception.
 */
public class F1PlugInException extends Exception {

    private final short error;

    public F1PlugInException(short error) {
        // The message holds only the code, so code 4 gives "error 4".
        super("error " + error);
        this.error = error;
    }

    public short getError() {
        return error;
    }
}
