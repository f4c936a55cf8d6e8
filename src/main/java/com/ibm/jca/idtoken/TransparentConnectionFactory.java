package com.ibm.jca.idtoken;

/**
 * Marks a connection factory of this resource adapter. It declares no members: nothing calls one
 * through this type.
 */
public interface TransparentConnectionFactory {
}
