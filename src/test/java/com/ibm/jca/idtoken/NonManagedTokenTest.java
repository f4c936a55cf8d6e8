/*
 * Exercises the non-managed path end to end against the test directory. One spec, with an instance
 * ID from the connection factory, is reused for two users. Each token must name the user, the
 * registry and the application and carry a signature. Each handle owns its managed connection
 * until close destroys it.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.resource.spi.IllegalStateException;

import org.junit.jupiter.api.Test;

/** createConnectionFactory() → getConnection(spec) → generateIdentityToken(userID). */
class NonManagedTokenTest {

    @Test
    void tokensForTwoUsersAndTheHandleLifecycle() throws Exception {
        try (TestDirectory directory = new TestDirectory()) {
            ConnectionFactoryImpl cf = (ConnectionFactoryImpl) directory.factory().createConnectionFactory();
            ConnectionSpecImpl spec = TestDirectory.spec("Payroll", cf.generateInstanceID());

            for (String user : new String[] { "alice", "bob" }) {
                ConnectionImpl connection = (ConnectionImpl) cf.getConnection(spec);
                String token = connection.generateIdentityToken(user).toString();
                assertTrue(token.contains("user=" + user + ", registry=Users, application=Payroll"), token);
                assertTrue(token.contains("signature="), token);

                // The null check runs on a live handle before close, so it is the argument and not
                // the handle state that fails.
                assertThrows(NullPointerException.class, () -> connection.generateIdentityToken(null));

                ManagedConnectionImpl mc = connection.getManagedConnection();
                assertFalse(mc.isDestroyed());
                connection.close();
                // Without a container, closing the handle destroys its managed connection, and a
                // second close is an IllegalStateException.
                assertTrue(mc.isDestroyed());
                assertThrows(IllegalStateException.class, connection::close);
            }
        }
    }
}
