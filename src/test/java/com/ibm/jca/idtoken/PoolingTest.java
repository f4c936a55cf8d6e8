/*
 * Tests the contracts a container depends on to pool managed connections, mostly without a
 * directory. It covers how matchManagedConnections compares the Subject, the request info and the
 * factory configuration, and how associateConnection moves a handle between managed connections.
 * It also checks the states after cleanup and destroy. Finally it checks how the bundled
 * ConnectionManagerImpl tracks managed connections in its private sharedConnections map and
 * destroys them when the last handle closes or an error is signalled.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.IllegalStateException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import org.junit.jupiter.api.Test;

import com.ibm.jca.idtoken.example.TokenExample;

/** What a container relies on to pool managed connections. */
class PoolingTest {

    /**
     * Each call builds a new request info for a Payroll spec; two calls with the same instance ID
     * give separate objects that matching must treat as the same request.
     */
    private static ConnectionRequestInfo cri(String instanceID) {
        return new ConnectionRequestInfoImpl(TestDirectory.spec("Payroll", instanceID));
    }

    @Test
    void matchManagedConnections() throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        ManagedConnection alice = mcf.createManagedConnection(TokenExample.subject("alice", null, null, null), cri("i1"));
        Set<ManagedConnection> pool = new HashSet<ManagedConnection>();
        pool.add(alice);

        // "Alice" finds the connection made for "alice", so user names compare ignoring case.
        assertSame(alice, mcf.matchManagedConnections(pool, TokenExample.subject("Alice", null, null, null), cri("i1")));
        // A different user, a different instance ID, or no Subject at all each find no match.
        assertNull(mcf.matchManagedConnections(pool, TokenExample.subject("bob", null, null, null), cri("i1")));
        assertNull(mcf.matchManagedConnections(pool, TokenExample.subject("alice", null, null, null), cri("i2")));
        assertNull(mcf.matchManagedConnections(pool, null, cri("i1")));
        ManagedConnectionFactoryImpl other = new ManagedConnectionFactoryImpl();
        other.setEimDomainName("Other");
        // A factory configured with a different domain name does not match connections made by
        // mcf.
        assertNull(other.matchManagedConnections(pool, TokenExample.subject("alice", null, null, null), cri("i1")));
        // A factory configured alike is equal, so it must hash alike for a container's tables.
        other.setEimDomainName("Tokens");
        mcf.setEimDomainName("Tokens");
        assertEquals(mcf, other);
        assertEquals(mcf.hashCode(), other.hashCode());

        // A managed connection made without a user never matches, not even a Subject without one.
        pool.add(mcf.createManagedConnection(null, cri("i1")));
        pool.remove(alice);
        assertNull(mcf.matchManagedConnections(pool, null, cri("i1")));
    }

    @Test
    void associateCleanupAndDestroy() throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        // Neither managed connection has a Subject, and only first gets the container as listener.
        ManagedConnectionImpl first = (ManagedConnectionImpl) mcf.createManagedConnection(null, cri("i1"));
        ManagedConnectionImpl second = (ManagedConnectionImpl) mcf.createManagedConnection(null, cri("i1"));
        TokenExample.Container container = new TokenExample.Container();
        first.addConnectionEventListener(container);

        // The old managed connection sends CONNECTION_CLOSED for the handle, which the container pools.
        ConnectionImpl handle = (ConnectionImpl) first.getConnection(null, cri("i1"));
        // Calling associateConnection on second is what moves the handle; first learns of it only
        // through its listener, which is why the container was registered beforehand.
        second.associateConnection(handle);
        assertTrue(container.getPool().contains(first));
        assertSame(second, handle.getManagedConnection());
        assertEquals("Identity Token Connector", handle.getMetaData().getEISProductName());

        // cleanup leaves the connection alive for pooling, and only destroy ends it. After that, a
        // second destroy, getConnection or getMetaData all throw, even through a handle still
        // bound to it.
        second.cleanup();
        assertFalse(second.isDestroyed());
        second.destroy();
        assertThrows(IllegalStateException.class, second::destroy);
        assertThrows(IllegalStateException.class, () -> second.getConnection(null, cri("i1")));
        assertThrows(IllegalStateException.class, () -> second.getMetaData());
        assertThrows(IllegalStateException.class, () -> handle.getMetaData().getUserName());
    }

    @Test
    void bundledManagerDropsAndDestroysOnEvents() throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        ConnectionManagerImpl cm = new ConnectionManagerImpl(null);
        // The map is private, so reflection is used to see which managed connections the manager
        // still tracks.
        Field field = ConnectionManagerImpl.class.getDeclaredField("sharedConnections");
        field.setAccessible(true);
        Map<?, ?> table = (Map<?, ?>) field.get(cm);

        // Without pooling, closing the only handle removes the entry and destroys the managed
        // connection.
        ConnectionImpl handle = (ConnectionImpl) cm.allocateConnection(mcf, cri("i1"));
        ManagedConnectionImpl closing = handle.getManagedConnection();
        assertTrue(table.containsKey(closing));
        handle.close();
        assertFalse(table.containsKey(closing));
        assertTrue(closing.isDestroyed());

        // A factory that hands back one managed connection twice: it is shared by two handles.
        ManagedConnectionImpl shared = (ManagedConnectionImpl) mcf.createManagedConnection(null, cri("i1"));
        // The proxy answers every factory call with shared, so both allocations below get the same
        // managed connection.
        ManagedConnectionFactory sharing = (ManagedConnectionFactory) Proxy.newProxyInstance(
            ManagedConnectionFactory.class.getClassLoader(), new Class<?>[] { ManagedConnectionFactory.class },
            (proxy, method, args) -> shared);
        ConnectionImpl first = (ConnectionImpl) cm.allocateConnection(sharing, cri("i1"));
        ConnectionImpl second = (ConnectionImpl) cm.allocateConnection(sharing, cri("i1"));
        // With two handles, closing one keeps the managed connection alive and the other handle
        // usable; only the last close destroys it and empties the table.
        first.close();
        assertFalse(shared.isDestroyed());
        // No Subject was given, so the user name is null.
        assertNull(second.getMetaData().getUserName());
        second.close();
        assertTrue(shared.isDestroyed());
        assertTrue(table.isEmpty());

        ManagedConnectionImpl failing = ((ConnectionImpl) cm.allocateConnection(mcf, cri("i1"))).getManagedConnection();
        // An error event removes the entry and destroys the connection even though its handle was
        // never closed.
        cm.connectionErrorOccurred(new ConnectionEvent(failing, ConnectionEvent.CONNECTION_ERROR_OCCURRED));
        assertTrue(table.isEmpty());
        assertTrue(failing.isDestroyed());
    }
}
