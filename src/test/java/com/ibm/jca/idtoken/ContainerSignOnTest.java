/*
 * Tests managed mode through TokenExample.Container: the Subject signed on to the container
 * decides whose token each connection makes and which pooled managed connection is reused. Token
 * generation publishes keys, which are directory writes, and this directory only allows writes
 * after a bind. A token therefore succeeds only when the Subject's PasswordCredential belongs to
 * the factory in use. A Subject with no usable principal name fails with a fixed message.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

import com.ibm.jca.idtoken.example.TokenExample;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.OperationType;

/** Tokens for the container's signed-on Subject, through the example's container. */
class ContainerSignOnTest {

    /**
     * Only cn=admin with password secret can bind; reads stay anonymous, while ADD, MODIFY and
     * DELETE need authentication, which turns a missing or foreign credential into a failure once
     * keys are written.
     */
    private static TestDirectory bindRequiredForWrites() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.ADD, OperationType.MODIFY, OperationType.DELETE));
        return new TestDirectory(config);
    }

    /**
     * signOn must precede getConnection, because the container allocates with whatever Subject it
     * holds at that moment.
     */
    private static ConnectionImpl connect(TokenExample.Container container, ConnectionFactory cf, Subject subject) throws Exception {
        container.signOn(subject);
        return (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
    }

    @Test
    void tokensForTheSubjectsUsersReusingThePooledConnection() throws Exception {
        try (TestDirectory directory = bindRequiredForWrites()) {
            ManagedConnectionFactoryImpl mcf = directory.factory();
            TokenExample.Container container = new TokenExample.Container();
            ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory(container);

            ConnectionImpl alice = connect(container, cf, TokenExample.subject("alice", "cn=admin", "secret", mcf));
            assertTrue(alice.generateIdentityToken().toString().contains("user=alice, registry=Users"));
            ManagedConnectionImpl mc = alice.getManagedConnection();
            // close returns the managed connection to the container's pool, hence exactly one
            // entry.
            alice.close();
            assertEquals(1, container.getPool().size());

            // " ALICE " matches the pooled connection, so the match ignores case and surrounding
            // spaces, yet the token carries the trimmed name as given, ALICE.
            ConnectionImpl again = connect(container, cf, TokenExample.subject(" ALICE ", "cn=admin", "secret", mcf));
            assertSame(mc, again.getManagedConnection());
            assertTrue(again.generateIdentityToken().toString().contains("user=ALICE, registry=Users"));
            again.close();

            // bob matches nothing in the pool, so a new managed connection is created while
            // alice's stays pooled.
            ConnectionImpl bob = connect(container, cf, TokenExample.subject("bob", "cn=admin", "secret", mcf));
            assertNotSame(mc, bob.getManagedConnection());
            assertTrue(bob.generateIdentityToken().toString().contains("user=bob, registry=Users"));
            bob.close();
        }
    }

    @Test
    void onlyThisFactorysCredentialAndAUsableName() throws Exception {
        try (TestDirectory directory = bindRequiredForWrites()) {
            ManagedConnectionFactoryImpl mcf = directory.factory();
            // other is configured with a different EIM domain name, so its credential does not
            // count as one for mcf.
            ManagedConnectionFactoryImpl other = directory.factory();
            other.setEimDomainName("Other");
            TokenExample.Container container = new TokenExample.Container();
            ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory(container);

            // The credential belongs to another factory: the bind stays anonymous and writes fail.
            ConnectionImpl anonymous = connect(container, cf, TokenExample.subject("alice", "cn=admin", "secret", other));
            assertThrows(ResourceException.class, anonymous::generateIdentityToken);

            // Both a Subject with no principal and one whose name is only spaces fail the same
            // way, which shows the name is trimmed before it is judged usable.
            for (Subject subject : new Subject[] { new Subject(), TokenExample.subject("  ", "cn=admin", "secret", mcf) }) {
                ConnectionImpl nameless = connect(container, cf, subject);
                ResourceException e = assertThrows(ResourceException.class, nameless::generateIdentityToken);
                assertEquals("Unable to derive source username from Subject.", e.getMessage());
            }
        }
    }
}
