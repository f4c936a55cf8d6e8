package com.ibm.eim;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Stand-in for the EIM client library's Domain, which the host supplies: a bound connection to one
 * EIM domain entry. Its identifiers are entries cn=NAME under cn=Identifiers below the domain.
 */
public class Domain {

    private final String ldapUrl_;
    private final String dn_;
    private DirContext ctx_;

    Domain(String ldapUrl, String dn, ConnectInfo ci) throws EimException {
        ldapUrl_ = ldapUrl;
        dn_ = dn;
        ctx_ = DomainManager.bind(ldapUrl, ci);
        try {
            ctx_.getAttributes(dn_, new String[] { "objectClass" });
        } catch (NamingException e) {
            DomainManager.close(ctx_);
            throw new EimException("EIM domain " + dn_ + " not found: " + e.getMessage(), e);
        }
    }

    public synchronized void reconnect(ConnectInfo ci) throws EimException {
        DomainManager.close(ctx_);
        ctx_ = DomainManager.bind(ldapUrl_, ci);
    }

    public synchronized Set getEidsByName(String name) throws EimException {
        SearchControls controls = new SearchControls();
        controls.setReturningAttributes(new String[0]);
        try {
            Set eids = new HashSet();
            NamingEnumeration results = ctx_.search(identifiersDn(), "(cn={0})", new Object[] { name }, controls);
            while (results.hasMore()) {
                eids.add(new Eid(name, ((SearchResult) results.next()).getNameInNamespace()));
            }
            return eids;
        } catch (NamingException e) {
            throw new EimException("Looking up EID " + name + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Creates an EID of that name, and the identifier container when the domain has none yet. A
     * name already taken gets the first free number appended.
     */
    public synchronized Eid addUniqueEid(String name, String description) throws EimException {
        try {
            try {
                create(identifiersDn(), entry("container", "Identifiers"));
            } catch (NameAlreadyBoundException e) {
                // The container is there already.
            }
            String unique = name;
            for (int i = 2; ; i++) {
                BasicAttributes eid = entry("ibm-eimIdentifier", unique);
                eid.put("description", description);
                String dn = "cn=" + Rdn.escapeValue(unique) + "," + identifiersDn();
                try {
                    create(dn, eid);
                    return new Eid(unique, dn);
                } catch (NameAlreadyBoundException e) {
                    unique = name + i;
                }
            }
        } catch (NamingException e) {
            throw new EimException("Adding EID " + name + " failed: " + e.getMessage(), e);
        }
    }

    /** Writes entries for the token stand-in (IdentityDomain), which shares this connection. */
    public synchronized void replaceEntry(String dn, BasicAttributes attributes) throws NamingException {
        try {
            ctx_.destroySubcontext(dn);
        } catch (javax.naming.NameNotFoundException e) {
            // Nothing to replace.
        }
        create(dn, attributes);
    }

    private void create(String dn, BasicAttributes attributes) throws NamingException {
        ctx_.createSubcontext(dn, attributes).close();
    }

    private String identifiersDn() {
        return "cn=Identifiers," + dn_;
    }

    /** The attributes of a new entry cn=NAME of that object class; IdentityDomain's too. */
    public static BasicAttributes entry(String objectClass, String cn) {
        BasicAttributes attributes = new BasicAttributes(true);
        BasicAttribute classes = new BasicAttribute("objectClass");
        classes.add("top");
        classes.add(objectClass);
        attributes.put(classes);
        attributes.put("cn", cn);
        return attributes;
    }
}
