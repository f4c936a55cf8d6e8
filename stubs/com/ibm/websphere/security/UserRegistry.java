package com.ibm.websphere.security;

/**
 * Stand-in for the application server's user registry, which the server binds as "UserRegistry"
 * in its naming service. Only the member the adapter calls.
 */
public interface UserRegistry {

    String getRealm() throws Exception;
}
