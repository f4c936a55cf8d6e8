package com.ibm.eim.token;

import java.security.KeyPair;

import com.ibm.eim.Eid;

/**
 * Stand-in for the EIM token library's IdentityKeyPair, which the host supplies: the key pair of
 * one application instance, whose public half is published under the application's EID.
 */
public class IdentityKeyPair {

    final KeyPair keyPair_;
    final Eid eid_;
    final String instanceId_;
    final long expires_;

    IdentityKeyPair(KeyPair keyPair, Eid eid, String instanceId, long expires) {
        keyPair_ = keyPair;
        eid_ = eid;
        instanceId_ = instanceId;
        expires_ = expires;
    }
}
