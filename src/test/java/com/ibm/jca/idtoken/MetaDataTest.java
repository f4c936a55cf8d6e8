/*
 * Checks, without any directory, the adapter's fixed metadata, the user name reported for a
 * signed-on Subject, the operations that throw NotSupportedException, and that a closed handle
 * refuses further calls. The second test checks that instance IDs from both the managed connection
 * factory and the connection factory share one format: local host name, the user.install.root
 * property, then up to 16 hex digits, differing between calls.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import javax.resource.NotSupportedException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.IllegalStateException;
import javax.resource.spi.ManagedConnectionMetaData;

import org.junit.jupiter.api.Test;

import com.ibm.jca.idtoken.example.TokenExample;

/** Instance IDs, metadata, and the calls the adapter does not support. */
class MetaDataTest {

    @Test
    void metadataAndUnsupportedCalls() throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        TokenExample.Container container = new TokenExample.Container();
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory(container);
        ResourceAdapterMetaData adapter = cf.getMetaData();
        assertEquals("Identity Token Connector", adapter.getAdapterName());
        assertEquals("Example Vendor", adapter.getAdapterVendorName());
        assertEquals("1.0", adapter.getSpecVersion());
        // A ConnectionFactoryImpl built directly from the factory, without a container, reports
        // the same adapter name.
        assertEquals("Identity Token Connector", new ConnectionFactoryImpl(mcf).getMetaData().getAdapterName());

        // The Subject has a principal but no credential and no factory, which is enough here
        // because nothing touches a directory.
        container.signOn(TokenExample.subject("alice", null, null, null));
        ConnectionImpl handle = (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
        assertEquals("alice", handle.getMetaData().getUserName());
        ManagedConnectionMetaData managed = handle.getManagedConnection().getMetaData();
        assertEquals("alice", managed.getUserName());
        // 0 is the JCA value for no known limit on connections.
        assertEquals(0, managed.getMaxConnections());

        assertThrows(NotSupportedException.class, cf::getRecordFactory);
        assertThrows(NotSupportedException.class, handle::createInteraction);
        assertThrows(NotSupportedException.class, handle::getLocalTransaction);
        assertThrows(NotSupportedException.class, handle::getResultSetInfo);
        assertThrows(NotSupportedException.class, handle.getManagedConnection()::getLocalTransaction);
        assertThrows(NotSupportedException.class, handle.getManagedConnection()::getXAResource);

        // After close every use of the handle throws javax.resource.spi.IllegalStateException, not
        // the java.lang one.
        handle.close();
        assertThrows(IllegalStateException.class, handle::getMetaData);
        assertThrows(IllegalStateException.class, handle::generateIdentityToken);
        assertThrows(IllegalStateException.class, () -> handle.generateIdentityToken("alice"));
    }

    @Test
    void instanceIdsFromBothFactories() throws Exception {
        // Sets a process-wide property before the factories are created; it stays set for later
        // tests in the same JVM.
        System.setProperty("user.install.root", "/opt/server");
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        ConnectionFactoryImpl cf = (ConnectionFactoryImpl) mcf.createConnectionFactory();
        // Expected form host:installroot:hex, e.g. myhost:/opt/server:1a2b; quoting keeps dots in
        // the host name literal.
        String pattern = java.util.regex.Pattern.quote(InetAddress.getLocalHost().getHostName() + ":/opt/server:") + "[0-9a-f]{1,16}";
        // Both factories implement InstanceIdGenerator, so the same checks run on each.
        for (InstanceIdGenerator generator : new InstanceIdGenerator[] { mcf, cf }) {
            String id = generator.generateInstanceID();
            assertTrue(id.matches(pattern), id);
            assertNotEquals(id, generator.generateInstanceID());
        }
    }
}
