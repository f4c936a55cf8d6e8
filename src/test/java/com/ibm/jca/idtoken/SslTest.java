/*
 * Runs identity-token generation against an in-process directory that speaks only LDAPS and
 * requires a client certificate. keyStore runs the JDK's keytool to make PKCS12 stores in a
 * per-test temporary folder. tlsDirectory serves the server store, and sslFactory points a
 * ManagedConnectionFactoryImpl at a trust store and the client store. The first test signs on
 * through a container, gets a token and then scans the factory's trace for each password. The
 * second trusts only the client's own certificate, so generating the token must fail.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.jca.idtoken.example.TokenExample;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

/** Tokens over TLS with trust and key stores, and a trace free of passwords. */
class SslTest {

    /**
     * JUnit gives each test a fresh folder, so the server.p12 and client.p12 that both tests write
     * never meet.
     */
    @TempDir
    File dir;

    /** A key pair for localhost in a new PKCS12 store, made with the JDK's keytool. */
    private File keyStore(String name, String password) throws Exception {
        File file = new File(dir, name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", name, "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password)
            .inheritIO().start();
        // waitFor blocks until keytool ends; a non-zero exit fails the test here rather than
        // later, at an unreadable store.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    /** A directory that speaks TLS only and requires a client certificate. */
    private TestDirectory tlsDirectory(File serverStore) throws Exception {
        // The server presents the key from serverStore, which must have been made with
        // "serverpass". TrustAllTrustManager accepts any client certificate, so the self-signed
        // client store is enough.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(serverStore, "serverpass".toCharArray(), "PKCS12", null),
            new TrustAllTrustManager());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "bindpass");
        // Port 0 lets the system pick a free port, which factory() later reads back. The two true
        // flags ask for a client certificate and refuse a connection without one.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0,
            ssl.createSSLServerSocketFactory(), null, true, true));
        // TestDirectory keeps this listener instead of adding plain LDAP, because the listener
        // list is no longer empty.
        return new TestDirectory(config);
    }

    /**
     * The trust store decides which server certificate is accepted. The key store password is
     * always "clientpass", so keyStore must have been created with that password.
     */
    private static ManagedConnectionFactoryImpl sslFactory(TestDirectory directory, File trustStore, String trustStorePassword,
        File keyStore) {
        ManagedConnectionFactoryImpl mcf = directory.factory();
        mcf.setUseSSL(Boolean.TRUE);
        mcf.setTrustStoreName(trustStore.getPath());
        mcf.setTrustStorePassword(trustStorePassword);
        mcf.setKeyStoreName(keyStore.getPath());
        mcf.setKeyStorePassword("clientpass");
        return mcf;
    }

    @Test
    void tokenOverTlsAndATraceWithoutPasswords() throws Exception {
        File serverStore = keyStore("server", "serverpass");
        File clientStore = keyStore("client", "clientpass");
        try (TestDirectory directory = tlsDirectory(serverStore)) {
            // Trusting the server's own store makes its self-signed certificate acceptable.
            ManagedConnectionFactoryImpl mcf = sslFactory(directory, serverStore, "serverpass", clientStore);
            TokenExample.Container container = new TokenExample.Container();
            ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory(container);
            // The bind DN and password match the extra credentials the directory was given, so the
            // adapter can bind as cn=admin.
            container.signOn(TokenExample.subject("alice", "cn=admin", "bindpass", mcf));
            ConnectionImpl connection = (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
            // "Users" is the source registry that TestDirectory.factory sets; the token's text
            // begins with the user and registry fields.
            assertTrue(connection.generateIdentityToken().toString().contains("user=alice, registry=Users"));
            connection.close();

            String trace = directory.trace.toString();
            assertTrue(trace.contains("[IDTKN DIAGNOSTIC] "), trace);
            assertTrue(trace.contains("[IDTKN INFORMATION] Generated idToken for alice / Users"), trace);
            // Each password is checked separately and used as the failure message, so a leak names
            // the password that leaked.
            for (String password : new String[] { "serverpass", "clientpass", "bindpass" }) {
                assertFalse(trace.contains(password), password);
            }
        }
    }

    @Test
    void untrustedServerCertificateIsRefused() throws Exception {
        File clientStore = keyStore("client", "clientpass");
        try (TestDirectory directory = tlsDirectory(keyStore("server", "serverpass"))) {
            // The trust store here is the client store, which holds no certificate of the server,
            // so the TLS handshake cannot succeed.
            ConnectionFactory cf = (ConnectionFactory) sslFactory(directory, clientStore, "clientpass", clientStore).createConnectionFactory();
            // getConnection must succeed here; the refusal is expected only once a token is
            // generated.
            ConnectionImpl connection = (ConnectionImpl) cf.getConnection(TestDirectory.spec("Payroll", "i1"));
            assertThrows(ResourceException.class, () -> connection.generateIdentityToken("alice"));
        }
    }
}
