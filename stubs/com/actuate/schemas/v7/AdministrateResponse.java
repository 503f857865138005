/* A stand-in for the report server's client type AdministrateResponse (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class AdministrateResponse {
}
