/* A stand-in for the report server's client type ArrayOfString (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class ArrayOfString {
    private String[] string;

    public String[] getString() {
        return string;
    }

    public void setString(String[] string) {
        this.string = string;
    }
}
