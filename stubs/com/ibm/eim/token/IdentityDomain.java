package com.ibm.eim.token;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.Rdn;

import com.ibm.eim.Domain;
import com.ibm.eim.Eid;
import com.ibm.eim.EimException;

/**
 * Stand-in for the EIM token library's IdentityDomain, which the host supplies: publishes an
 * application instance's public key in the EIM domain and signs identity tokens with its private
 * key.
 */
public class IdentityDomain {

    private final Domain domain_;
    private PrintWriter logWriter_;

    public IdentityDomain(Domain domain) {
        domain_ = domain;
    }

    public Domain getDomain() {
        return domain_;
    }

    public void setLogWriter(PrintWriter logWriter) {
        logWriter_ = logWriter;
    }

    /**
     * Makes an RSA key pair of keySize bits and writes its public key (Base64), the instance ID
     * and the expiry time in an entry under the EID, one entry per instance, replaced when
     * published again.
     */
    public IdentityKeyPair publishPublicKey(Eid eid, String instanceId, long timeoutSeconds, int keySize)
        throws EimException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        IdentityKeyPair keyPair = new IdentityKeyPair(generator.generateKeyPair(), eid, instanceId,
            System.currentTimeMillis() + timeoutSeconds * 1000);

        BasicAttributes entry = Domain.entry("ibm-eimPublicKey", instanceId);
        entry.put("ibm-eimPublicKeyValue", Base64.getEncoder().encodeToString(keyPair.keyPair_.getPublic().getEncoded()));
        entry.put("ibm-eimKeyExpiration", Instant.ofEpochMilli(keyPair.expires_).toString());
        try {
            domain_.replaceEntry("cn=" + Rdn.escapeValue(instanceId) + "," + eid.getDn(), entry);
        } catch (NamingException e) {
            throw new EimException("Publishing the public key of " + eid.getName() + " failed: " + e.getMessage(), e);
        }
        trace("Published a " + keySize + "-bit public key for " + eid.getName() + ", instance " + instanceId);
        return keyPair;
    }

    /** Signs (SHA256withRSA) a token for user of registry with the key pair's private key. */
    public IdentityToken generate(IdentityKeyPair keyPair, String user, String registry, String targetUser,
        String targetRegistry) throws EimException, GeneralSecurityException {
        if (user == null || registry == null) {
            throw new EimException("An identity token needs a user and a source registry.", null);
        }
        String content = IdentityToken.content(user, registry, keyPair, targetUser, targetRegistry);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.keyPair_.getPrivate());
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        trace("Signed an identity token for " + user + " / " + registry);
        return new IdentityToken(content, signature.sign());
    }

    private void trace(String message) {
        if (logWriter_ != null) {
            logWriter_.println("[EIM] " + message);
            logWriter_.flush();
        }
    }
}
