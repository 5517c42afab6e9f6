/*
 * Stand-in for the platform manager's user credentials (outside code no registry serves): user,
 * password, how they authenticate (basic or a trusted platform session) and extra values such as
 * a session id.
 */
package com.zallador.plm.sd.security;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class UserCredentials {

    public enum AuthType {
        /** user and password */
        BASIC,
        /** a session the platform manager signed in for the user */
        TRUSTED
    }

    private String user;
    private char[] pass;
    private AuthType type;
    private URI server;
    private final Map<String, Object> metadata = new HashMap<>();

    public UserCredentials() {
    }

    /** Basic credentials for the given server. */
    public UserCredentials(String user, char[] pass, URI server) {
        this.user = user;
        this.pass = pass;
        this.server = server;
        this.type = AuthType.BASIC;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public char[] getPass() {
        return pass;
    }

    public void setPass(char[] pass) {
        this.pass = pass;
    }

    public AuthType getType() {
        return type;
    }

    public void setType(AuthType type) {
        this.type = type;
    }

    public void addMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    @Override
    public String toString() {
        return "UserCredentials[" + type + ", " + user + (server == null ? "" : " @ " + server) + "]";
    }
}
