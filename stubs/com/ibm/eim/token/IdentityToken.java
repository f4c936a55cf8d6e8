package com.ibm.eim.token;

import java.time.Instant;
import java.util.Base64;

/**
 * Stand-in for the EIM token library's IdentityToken, which the host supplies: user U of source
 * registry R, vouched for by application A, instance I, signed with that instance's private key.
 */
public class IdentityToken {

    private final String content_;
    private final byte[] signature_;

    IdentityToken(String content, byte[] signature) {
        content_ = content;
        signature_ = signature;
    }

    /** The signed fields: user, registry, application EID, instance, issue time, key expiry. */
    static String content(String user, String registry, IdentityKeyPair keyPair, String targetUser, String targetRegistry) {
        return "user=" + user + ", registry=" + registry + ", application=" + keyPair.eid_.getName()
            + ", instance=" + keyPair.instanceId_ + ", issued=" + Instant.now()
            + ", keyExpires=" + Instant.ofEpochMilli(keyPair.expires_)
            + (targetUser == null ? "" : ", targetUser=" + targetUser)
            + (targetRegistry == null ? "" : ", targetRegistry=" + targetRegistry);
    }

    public String toString() {
        return "IdentityToken[" + content_ + ", signature=" + Base64.getEncoder().encodeToString(signature_) + "]";
    }
}
