/*
 * Tests what token generation writes to the directory: the application's EID entry under
 * cn=Identifiers in the domain, created on first use, and one public-key entry per instance ID
 * below it, holding a Base64 RSA key and an expiry. The helpers read those entries back from the
 * in-memory server, and keyBits decodes the stored key to check the configured key size.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import javax.resource.cci.ConnectionFactory;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;

/** The application EID and one published key per connection spec. */
class KeyPublishingTest {

    /**
     * An EID entry is named cn=<applicationID> under cn=Identifiers of the domain, and each key
     * entry is cn=<instanceID> under its EID.
     */
    private static final String EID_DN = "cn=Payroll,cn=Identifiers," + TestDirectory.DOMAIN_DN;

    private static void token(ConnectionFactory cf, String applicationID, String instanceID) throws Exception {
        ConnectionImpl connection = (ConnectionImpl) cf.getConnection(TestDirectory.spec(applicationID, instanceID));
        connection.generateIdentityToken("alice");
        connection.close();
    }

    private static String publicKey(TestDirectory directory, String instanceID) throws Exception {
        Entry key = directory.server.getEntry("cn=" + instanceID + "," + EID_DN);
        // null means no key entry exists yet for that instance ID.
        return key == null ? null : key.getAttributeValue("ibm-eimPublicKeyValue");
    }

    private static int keyBits(TestDirectory directory, String instanceID) throws Exception {
        // The attribute is decoded from Base64 as an X.509 SubjectPublicKeyInfo, and the RSA
        // modulus length gives the key size, e.g. 1024 for keySize 1024.
        return ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey(directory, instanceID))))).getModulus().bitLength();
    }

    @Test
    void eidCreatedWhenMissingAndOneKeyPerSpec() throws Exception {
        try (TestDirectory directory = new TestDirectory()) {
            ManagedConnectionFactoryImpl mcf = directory.factory();
            mcf.setKeySize(Integer.valueOf(1024));
            mcf.setKeyTimeoutSeconds(Long.valueOf(600));
            ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
            assertNull(directory.server.getEntry(EID_DN));

            // The application ID is passed with spaces, yet the EID appears as cn=Payroll, so the
            // ID is trimmed before it is used.
            token(cf, " Payroll ", "i1");
            assertNotNull(directory.server.getEntry(EID_DN));
            String key = publicKey(directory, "i1");
            assertEquals(1024, keyBits(directory, "i1"));
            Instant expires = Instant.parse(directory.server.getEntry("cn=i1," + EID_DN).getAttributeValue("ibm-eimKeyExpiration"));
            // The expiry must be about now plus keyTimeoutSeconds, 600 s here; the 60 s tolerance
            // covers the time spent generating the key and running the test.
            assertTrue(Math.abs(expires.getEpochSecond() - Instant.now().plusSeconds(600).getEpochSecond()) < 60, expires.toString());

            // An equal spec reuses the published key; another instance ID gets its own.
            token(cf, "Payroll", "i1");
            assertEquals(key, publicKey(directory, "i1"));
            token(cf, "Payroll", "i2");
            assertNotNull(publicKey(directory, "i2"));
            assertNotEquals(key, publicKey(directory, "i2"));

            // Another factory finds the EID that is there rather than adding a second one.
            token((ConnectionFactory) directory.factory().createConnectionFactory(), "Payroll", "i3");
            assertNotNull(publicKey(directory, "i3"));
            // That factory leaves keySize at its default.
            assertEquals(2048, keyBits(directory, "i3"));
            // No second EID under a derived name such as Payroll2 may appear.
            assertNull(directory.server.getEntry("cn=Payroll2,cn=Identifiers," + TestDirectory.DOMAIN_DN));
        }
    }
}
