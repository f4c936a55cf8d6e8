/*
 * Tests how a factory reaches its EIM domain in the in-memory directory. With parentDomain set,
 * the domain DN is formed from the domain name and that parent; without it, the domain is searched
 * for by name. It also checks that logon happens at the first token rather than at connection
 * time, that all connections of a factory share the resulting domain object, and that a failed
 * generate leads to exactly one reconnect attempt. token() drives the non-managed path and always
 * closes its handle.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.resource.ResourceException;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** Finding and logging on to the EIM domain. */
class DomainLogonTest {

    /**
     * The finally block closes the handle even when generateIdentityToken throws, so failing cases
     * leave no open handle behind.
     */
    private static String token(ManagedConnectionFactoryImpl mcf) throws Exception {
        ConnectionFactoryImpl cf = (ConnectionFactoryImpl) mcf.createConnectionFactory();
        ConnectionImpl connection = (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
        try {
            return connection.generateIdentityToken("alice").toString();
        } finally {
            connection.close();
        }
    }

    private static ManagedConnectionFactoryImpl named(TestDirectory directory, String eimDomainName) {
        ManagedConnectionFactoryImpl mcf = directory.factory();
        mcf.setEimDomainName(eimDomainName);
        return mcf;
    }

    @Test
    void parentDomainBuildsTheUrlWithoutASearch() throws Exception {
        try (TestDirectory directory = new TestDirectory()) {
            directory.server.add(new Entry("ou=other,dc=example,dc=com", new Attribute("objectClass", "top", "organizationalUnit")));
            // A second Tokens domain under ou=other would make a search by name ambiguous, so a
            // token succeeding below shows that the parent DN was used instead.
            directory.addDomain("Tokens", "ou=other,dc=example,dc=com");

            ManagedConnectionFactoryImpl mcf = directory.factory();
            mcf.setParentDomain("dc=example, dc=com");
            assertTrue(token(mcf).contains("user=alice"));
            // The URL keeps the parent exactly as typed, including the space after the comma, so
            // the parent is joined to the domain name without normalising.
            assertTrue(directory.trace.toString().contains("/ibm-eimdomainname=Tokens,dc=example, dc=com|"));

            ManagedConnectionFactoryImpl missing = directory.factory();
            missing.setParentDomain("ou=nowhere,dc=example,dc=com");
            // A parent under which no such domain exists is accepted when configured and fails
            // only when a token is requested.
            assertThrows(ResourceException.class, () -> token(missing));
        }
    }

    @Test
    void searchBySimpleName() throws Exception {
        try (TestDirectory directory = new TestDirectory()) {
            // One match ignoring case wins.
            assertTrue(token(named(directory, "tOKENS")).contains("user=alice"));

            // An unknown name fails with a message starting "No EIM domain found".
            ResourceException none = assertThrows(ResourceException.class, () -> token(named(directory, "Missing")));
            assertTrue(none.getMessage().startsWith("No EIM domain found"), none.getMessage());

            // Several ignoring case are narrowed to the one spelled alike.
            directory.server.add(new Entry("ou=other,dc=example,dc=com", new Attribute("objectClass", "top", "organizationalUnit")));
            // Now Tokens and TOKENS both exist, so a search ignoring case finds both for any
            // spelling.
            directory.addDomain("TOKENS", "ou=other,dc=example,dc=com");
            assertTrue(token(named(directory, "TOKENS")).contains("user=alice"));
            assertTrue(directory.trace.toString().contains("/ibm-eimdomainname=TOKENS,ou=other,dc=example,dc=com|"));
            // "tokens" matches both entries ignoring case but neither exactly, so the result is
            // "no domain" rather than "several".
            none = assertThrows(ResourceException.class, () -> token(named(directory, "tokens")));
            assertTrue(none.getMessage().startsWith("No EIM domain found"), none.getMessage());

            // A second domain spelled exactly Tokens, nested under the TOKENS entry, leaves two
            // exact matches, which is an error of its own.
            directory.addDomain("Tokens", "ibm-eimdomainname=TOKENS,ou=other,dc=example,dc=com");
            ResourceException several = assertThrows(ResourceException.class, () -> token(named(directory, "Tokens")));
            assertTrue(several.getMessage().startsWith("Multiple EIM domains found"), several.getMessage());
        }
    }

    @Test
    void logonIsLazySharedAndRetriedOnce() throws Exception {
        try (TestDirectory directory = new TestDirectory()) {
            ManagedConnectionFactoryImpl mcf = directory.factory();
            ConnectionFactoryImpl cf = (ConnectionFactoryImpl) mcf.createConnectionFactory();
            ConnectionImpl first = (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
            // Creating the handle does not log on; the identity domain appears only with the first
            // token.
            assertNull(mcf.getIdentityDomain());
            first.generateIdentityToken("alice");
            Object domain = mcf.getIdentityDomain();
            assertNotNull(domain);
            ConnectionImpl second = (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
            second.generateIdentityToken("bob");
            // The second connection reuses the factory's domain object instead of logging on
            // again.
            assertSame(domain, mcf.getIdentityDomain());

            // No source registry: generate fails, the domain is reconnected once and the retry fails.
            ManagedConnectionFactoryImpl noRegistry = new ManagedConnectionFactoryImpl();
            noRegistry.setLdapHostName("localhost");
            noRegistry.setLdapHostPort(Integer.valueOf(directory.server.getListenPort()));
            noRegistry.setEimDomainName("Tokens");
            StringWriter trace = new StringWriter();
            noRegistry.setLogWriter(new PrintWriter(trace));
            assertThrows(ResourceException.class, () -> token(noRegistry));
            // Counts the marker in the log: split with limit -1 keeps trailing empty parts, so
            // pieces minus one is the count even when the log ends with the marker; exactly one
            // means a single retry, not a loop.
            assertEquals(1, trace.toString().split("Attempting to reconnect", -1).length - 1, trace.toString());
        }
    }
}
