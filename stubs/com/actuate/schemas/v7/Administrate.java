/* A stand-in for the report server's client type Administrate (no registry serves it): the members the deploy code calls, as bean properties for the SOAP serializer. */
package com.actuate.schemas.v7;

public class Administrate {
    private AdminOperation[] adminOperation;

    public AdminOperation[] getAdminOperation() {
        return adminOperation;
    }

    public void setAdminOperation(AdminOperation[] adminOperation) {
        this.adminOperation = adminOperation;
    }
}
