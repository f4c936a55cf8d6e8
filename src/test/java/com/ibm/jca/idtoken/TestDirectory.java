/*
 * Starts an in-memory LDAP server seeded from an LDIF file and hands tests a
 * ManagedConnectionFactoryImpl aimed at it. Callers construct it, call factory() once the server
 * is listening, and close it, usually in try-with-resources. trace collects everything the factory
 * logs, so tests can assert on it afterwards.
 */
package com.ibm.jca.idtoken;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

/** An in-process directory seeded from stubs/eim-domain.ldif, as the example's directory is. */
final class TestDirectory implements AutoCloseable {

    static final String DOMAIN_DN = "ibm-eimdomainname=Tokens,dc=example,dc=com";

    final InMemoryDirectoryServer server;
    final StringWriter trace = new StringWriter();

    TestDirectory() throws Exception {
        this(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
    }

    TestDirectory(InMemoryDirectoryServerConfig config) throws Exception {
        // A null schema turns off schema checking, so the ibm-eim object classes, which the
        // default schema lacks, can be stored.
        config.setSchema(null);
        // Listeners the caller has set, such as the LDAPS one in SslTest, are kept; otherwise
        // plain LDAP on a free port is used.
        if (config.getListenerConfigs().isEmpty()) {
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        }
        server = new InMemoryDirectoryServer(config);
        // The true flag clears the directory before the import; the path is relative to the
        // working directory.
        server.importFromLDIF(true, "stubs/eim-domain.ldif");
        server.startListening();
    }

    /** A factory configured as the README's example configures it, tracing to {@link #trace}. */
    ManagedConnectionFactoryImpl factory() {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        mcf.setLdapHostName("localhost");
        // The port is known only after startListening, which the constructor has already done.
        mcf.setLdapHostPort(Integer.valueOf(server.getListenPort()));
        mcf.setEimDomainName("Tokens");
        mcf.setSourceRegistryName("Users");
        mcf.setLogWriter(new PrintWriter(trace));
        return mcf;
    }

    static ConnectionSpecImpl spec(String applicationID, String instanceID) {
        ConnectionSpecImpl spec = new ConnectionSpecImpl();
        spec.setSourceApplicationID(applicationID);
        spec.setSourceInstanceID(instanceID);
        return spec;
    }

    /** Adds an EIM domain entry named name under parent. */
    void addDomain(String name, String parent) throws Exception {
        // The ibm-eimDomain object class is the one that DomainManager.getDomains searches for, so
        // the new entry is listed with the seeded domain.
        server.add(new Entry("ibm-eimdomainname=" + name + "," + parent,
            new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "ibm-eimDomain")));
    }

    public void close() {
        // The true flag also closes connections that clients still hold open.
        server.shutDown(true);
    }
}
