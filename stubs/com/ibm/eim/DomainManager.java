/*
 * Lists and opens EIM domains over plain JNDI LDAP: getDomains searches each naming context of the
 * root DSE for ibm-eimDomain entries, getDomain splits the URL at the first slash after "//" into
 * server URL and domain DN, and bind builds the JNDI environment, handing any SSL socket factory
 * to SSLInfo.Sockets through a thread-local that is cleared once the connection attempt ends.
 */
package com.ibm.eim;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Stand-in for the EIM client library's DomainManager, which the host supplies: finds the EIM
 * domains kept in an LDAP directory and connects to one of them.
 */
public class DomainManager {

    static final String DOMAIN_FILTER = "(objectClass=ibm-eimDomain)";

    private static final DomainManager instance_ = new DomainManager();

    public static DomainManager getInstance() {
        return instance_;
    }

    /**
     * Returns the DNs, as the server spells them, of every EIM domain entry under the server's
     * naming contexts.
     */
    public Set getDomains(String ldapUrl, ConnectInfo ci) throws EimException {
        DirContext ctx = bind(ldapUrl, ci);
        try {
            Set domains = new HashSet();
            Attribute namingContexts = ctx.getAttributes("", new String[] { "namingContexts" }).get("namingContexts");
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[0]);
            for (int i = 0; namingContexts != null && i < namingContexts.size(); i++) {
                NamingEnumeration results = ctx.search((String) namingContexts.get(i), DOMAIN_FILTER, controls);
                while (results.hasMore()) {
                    domains.add(((SearchResult) results.next()).getNameInNamespace());
                }
            }
            return domains;
        } catch (NamingException e) {
            throw new EimException("Listing the EIM domains at " + ldapUrl + " failed: " + e.getMessage(), e);
        } finally {
            close(ctx);
        }
    }

    /**
     * Connects to the domain at ldap://host:port/domain DN. The DN may hold spaces.
     */
    public Domain getDomain(String domainUrl, ConnectInfo ci) throws EimException {
        int slash = domainUrl.indexOf('/', domainUrl.indexOf("//") + 2);
        if (slash < 0) {
            throw new EimException("No domain DN in " + domainUrl, null);
        }
        return new Domain(domainUrl.substring(0, slash), domainUrl.substring(slash + 1), ci);
    }

    static DirContext bind(String ldapUrl, ConnectInfo ci) throws EimException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        if (ci.uid_ == null) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, ci.authenticationMechanism_);
            env.put(Context.SECURITY_PRINCIPAL, ci.uid_);
            env.put(Context.SECURITY_CREDENTIALS, ci.pwd_ == null ? "" : ci.pwd_);
        }
        try {
            if (ci.sslInfo_ != null) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                env.put("java.naming.ldap.factory.socket", SSLInfo.Sockets.class.getName());
                SSLInfo.Sockets.current_.set(ci.sslInfo_.createSocketFactory());
            }
            return new InitialDirContext(env);
        } catch (NamingException e) {
            throw new EimException("Connecting to " + ldapUrl + " failed: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new EimException("Setting up SSL for " + ldapUrl + " failed: " + e.getMessage(), e);
        } finally {
            SSLInfo.Sockets.current_.remove();
        }
    }

    static void close(DirContext ctx) {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            // Nothing more to release.
        }
    }
}
