/*
 * Runs the adapter outside a server. It parses name=value arguments and pushes the adapter
 * settings into a ManagedConnectionFactoryImpl through bean introspection. It then builds a
 * connection factory, either without a connection manager or with the nested Container, and prints
 * one identity token per listed user. In managed mode each user is first signed on to the
 * Container as a Subject built by subject(), and the token is made for that Subject; otherwise the
 * user name is passed to generateIdentityToken directly. Between iterations Container keeps closed
 * managed connections in its pool, so the next allocateConnection can reuse one that matches.
 */
package com.ibm.jca.idtoken.example;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import com.ibm.jca.idtoken.ConnectionFactoryImpl;
import com.ibm.jca.idtoken.ConnectionSpecImpl;
import com.ibm.jca.idtoken.IdentityTokenFactory;
import com.ibm.jca.idtoken.ManagedConnectionFactoryImpl;

/**
 * Does the host's part, and no more, to try the adapter here: builds a ManagedConnectionFactoryImpl
 * from name=value arguments through its bean properties, as a container does from the deployment
 * descriptor, and prints an identity token for each user named.
 * <p>
 * Arguments: the adapter's properties (ldapHostName, ldapHostPort, eimDomainName, ...), then
 * applicationID=ID users=NAME,NAME and, for managed mode, mode=managed bindDN=DN password=PWD.
 */
public final class TokenExample {

    /**
     * Any failure, bad arguments included, ends the process with status 1 after printing only the
     * exception message; run takes the output stream as a parameter, so callers other than main
     * can send the tokens elsewhere.
     */
    public static void main(String[] args) {
        try {
            run(args, System.out);
        } catch (Exception e) {
            System.err.println("Failed: " + e.getMessage());
            System.exit(1);
        }
    }

    static void run(String[] args, PrintStream out) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        for (String arg : args) {
            // eq < 1 rejects an argument with no '=' (indexOf gives -1) and one that starts with
            // '=' (an empty name, index 0). The value may be empty and may contain further '='
            // signs, since only the first one splits. A repeated name keeps its last value.
            int eq = arg.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("Not name=value: " + arg);
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        // The example's own keys are removed from the map, so what remains is only adapter
        // properties; any leftover name that is not a writable bean property makes setProperty
        // throw.
        String applicationID = settings.remove("applicationID");
        String users = settings.remove("users");
        // Any mode other than exactly "managed", including a missing one, selects non-managed
        // mode, in which bindDN and password are never used.
        boolean managed = "managed".equals(settings.remove("mode"));
        String bindDN = settings.remove("bindDN");
        String password = settings.remove("password");
        if (applicationID == null || users == null) throw new IllegalArgumentException("applicationID and users are required.");

        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            setProperty(mcf, setting.getKey(), setting.getValue());
        }
        // container stays null in non-managed mode; it is dereferenced only under the same managed
        // flag below.
        Container container = managed ? new Container() : null;
        // The cast to ConnectionFactoryImpl is needed for generateInstanceID, which the CCI
        // ConnectionFactory type does not declare; the no-argument overload runs without the
        // Container.
        ConnectionFactoryImpl cf = (ConnectionFactoryImpl) (managed ? mcf.createConnectionFactory(container) : mcf.createConnectionFactory());
        ConnectionSpecImpl spec = new ConnectionSpecImpl();
        spec.setSourceApplicationID(applicationID);
        // One spec with one generated instance ID serves every user in the loop, so all tokens of
        // a run come from the same instance ID.
        spec.setSourceInstanceID(cf.generateInstanceID());

        // split(",") keeps an empty name between doubled commas but drops trailing empty ones;
        // names are passed on untrimmed.
        for (String user : users.split(",")) {
            if (managed) {
                // Signing on must come before getConnection, because allocateConnection uses
                // whichever Subject signOn stored last.
                container.signOn(subject(user, bindDN, password, mcf));
            }
            Connection connection = cf.getConnection(spec);
            IdentityTokenFactory tokens = (IdentityTokenFactory) connection;
            // In managed mode the token belongs to the signed-on Subject, so the no-argument call
            // is used; otherwise the name is given explicitly.
            out.println(user + ": " + (managed ? tokens.generateIdentityToken() : tokens.generateIdentityToken(user)));
            // In managed mode, closing the handle lets the Container put the managed connection
            // back in its pool for the next user.
            connection.close();
        }
    }

    /** Sets a config property through the factory's bean property of that name, as a host does. */
    public static void setProperty(ManagedConnectionFactoryImpl mcf, String name, String value) throws Exception {
        // Properties are found by introspecting the class on every call. A name matches only
        // exactly, case included, and only if it has a setter. A String property gets the text as
        // is; any other type is converted by its static valueOf(String), e.g. ldapHostPort "389"
        // becomes 389 through Integer.valueOf. A type without valueOf(String) makes getMethod
        // throw NoSuchMethodException, and unparsable text surfaces wrapped in an
        // InvocationTargetException.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(ManagedConnectionFactoryImpl.class).getPropertyDescriptors()) {
            if (pd.getName().equals(name) && pd.getWriteMethod() != null) {
                Class<?> type = pd.getPropertyType();
                pd.getWriteMethod().invoke(mcf, type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value));
                return;
            }
        }
        throw new IllegalArgumentException("Unknown setting: " + name);
    }

    /** A signed-on user's Subject: the user's principal and the directory bind for this factory. */
    public static Subject subject(final String user, String bindDN, String password, ManagedConnectionFactory mcf) {
        Subject subject = new Subject();
        // The principal is an anonymous class that only answers getName with the given user, which
        // may be blank or oddly cased.
        subject.getPrincipals().add(new Principal() {
            public String getName() {
                return user;
            }
        });
        // Without a bindDN the Subject carries no credential at all, and a null password becomes
        // an empty char array. The credential is tied to mcf because ContainerSignOnTest shows
        // that a credential set for another factory leaves the directory bind anonymous.
        if (bindDN != null) {
            PasswordCredential credential = new PasswordCredential(bindDN, password == null ? new char[0] : password.toCharArray());
            credential.setManagedConnectionFactory(mcf);
            subject.getPrivateCredentials().add(credential);
        }
        return subject;
    }

    /**
     * The container's connection manager: reuses a pooled managed connection that matches the
     * signed-on Subject, else creates one; on CONNECTION_CLOSED cleans it up and keeps it for
     * reuse, on an error event destroys it.
     */
    public static final class Container implements ConnectionManager, ConnectionEventListener {

        /**
         * Holds only idle managed connections: allocateConnection removes one when it hands it
         * out, and connectionClosed adds it back.
         */
        private final Set<ManagedConnection> pool_ = new HashSet<ManagedConnection>();
        /**
         * A single shared slot, replaced by each signOn and read by every later allocation; it is
         * null until signOn is first called.
         */
        private Subject subject_;

        public void signOn(Subject subject) {
            subject_ = subject;
        }

        public Set<ManagedConnection> getPool() {
            return pool_;
        }

        public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
            // Matching is left to the factory, given the current Subject and request info. Only a
            // newly created managed connection gets this Container as listener; a pooled one
            // already has it, and the listener is how its close and error events come back here.
            ManagedConnection mc = mcf.matchManagedConnections(pool_, subject_, cri);
            if (mc == null) {
                mc = mcf.createManagedConnection(subject_, cri);
                mc.addConnectionEventListener(this);
            } else {
                pool_.remove(mc);
            }
            return mc.getConnection(subject_, cri);
        }

        public void connectionClosed(ConnectionEvent event) {
            ManagedConnection mc = (ManagedConnection) event.getSource();
            try {
                // cleanup must succeed before the connection is pooled; if it throws, the event is
                // handled as an error, so the connection is destroyed instead of reused.
                mc.cleanup();
                pool_.add(mc);
            } catch (ResourceException e) {
                connectionErrorOccurred(event);
            }
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            ManagedConnection mc = (ManagedConnection) event.getSource();
            // Removing it first keeps a failed connection out of the pool even when destroy
            // throws, whose exception is ignored.
            pool_.remove(mc);
            try {
                mc.destroy();
            } catch (ResourceException e) {
                // Already destroyed.
            }
        }

        /**
         * Local transaction events need no handling, since the adapter rejects
         * getLocalTransaction, as MetaDataTest shows.
         */
        public void localTransactionStarted(ConnectionEvent event) {
        }

        public void localTransactionCommitted(ConnectionEvent event) {
        }

        public void localTransactionRolledback(ConnectionEvent event) {
        }
    }
}
