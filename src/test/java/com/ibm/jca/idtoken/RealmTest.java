/*
 * Checks how ManagedConnectionImpl.getUserName treats a principal's name when a user registry with
 * realm "realmA" can be looked up through JNDI. The test points the initial-context factory
 * property at the nested Naming class, which answers a lookup of "UserRegistry" with a one-line
 * registry. userName wraps each principal in a Subject built by TokenExample and asks for the name
 * the adapter would use.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

import com.ibm.jca.idtoken.example.TokenExample;
import com.ibm.websphere.security.UserRegistry;

/**
 * The realm rules of WASPrincipal, with a user registry in the naming service. WASPrincipal reads the
 * realm once per JVM; surefire gives each test class its own.
 */
class RealmTest {

    /** A naming service that serves only "UserRegistry", whose realm is "realmA". */
    public static final class Naming implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // UserRegistry declares getRealm as its one abstract method, so this lambda is that
            // method.
            UserRegistry registry = () -> "realmA";
            // A dynamic proxy implements all of Context, so only the two calls used need handling;
            // any other call throws and fails the test by name.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("lookup") && "UserRegistry".equals(args[0])) return registry;
                    // Close is accepted as a no-op, so closing the context after the lookup does
                    // not throw.
                    if (method.getName().equals("close")) return null;
                    throw new UnsupportedOperationException(method.getName());
                });
        }
    }

    private static String userName(String principal) {
        Subject subject = TokenExample.subject(principal, null, null, null);
        return ManagedConnectionImpl.getUserName(subject, null);
    }

    @Test
    void realmPrefixStrippedOtherNamesWhole() {
        // This must run before the first userName call, because the realm is read only once.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        // The prefix "realmA/" equals the registry's realm, so it is removed; "other/" is a
        // different realm and stays; surrounding blanks are trimmed.
        assertEquals("bob", userName("realmA/bob"));
        assertEquals("other/bob", userName("other/bob"));
        assertEquals("bob", userName(" bob "));
    }
}
