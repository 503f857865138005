/* A stand-in for the older report server client type Login (no registry serves it): only what the deploy code calls. */
package com.actuate.schemas.v6;

public class Login {
    private String user;
    private String password;
    private String domain;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
