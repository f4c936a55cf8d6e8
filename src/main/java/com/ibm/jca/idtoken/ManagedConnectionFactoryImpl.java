package com.ibm.jca.idtoken;

import com.ibm.eim.ConnectInfo;
import com.ibm.eim.Domain;
import com.ibm.eim.Eid;
import com.ibm.eim.EimException;
import com.ibm.eim.token.IdentityDomain;
import com.ibm.eim.token.IdentityKeyPair;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Managed connection factory of the identity token resource adapter. It holds the EIM domain
 * configuration, publishes key pairs and generates instance IDs.
 */
public final class ManagedConnectionFactoryImpl
implements ManagedConnectionFactory, InstanceIdGenerator, Serializable 
{
    @SuppressWarnings("unused")
    private static final String copyright = "Copyright (C) 2004 Example Vendor and others.";
    static final long serialVersionUID = 1L;
    public static final int DEFAULT_LDAP_HOST_PORT = 389;
    /**
     * This generator is shared by every factory in the virtual machine. Each nextLong call
     * advances the shared seed atomically, so concurrent callers do not corrupt it.
     */
    private static Random randomGenerator_ = new Random();
    private IdentityDomain identityDomain_;
    private ConnectInfo ldapConnectInfo_;
    private String      ldapHostName_;
    /**
     * Port 389 is the standard LDAP port. It stays in effect until setLdapHostPort is called.
     */
    private int         ldapHostPort_ = DEFAULT_LDAP_HOST_PORT;
    private String      eimDomainName_;
    private String      parentDomain_;
    /**
     * The default key lifetime is 1200 seconds, which is 20 minutes. It is passed to
     * publishPublicKey.
     */
    private long        keyTimeoutSeconds_ = 1200;
    /**
     * The default key size in bits, also passed to publishPublicKey.
     */
    private int         keySize_ = 2048;
    private String      sourceRegistryName_;
    private boolean     useSSL_;
    private String      trustStoreName_;
    private String      trustStorePassword_;
    private String      keyStoreName_;
    private String      keyStorePassword_;
    /**
     * These flags turn true only in the matching setter and are never reset. Callers can therefore
     * tell an explicit value from the default even when the two are equal.
     */
    private boolean     isKeyTimeoutSecondsSet_ = false;
    private boolean     isKeySizeSet_ = false;
    private boolean     isLdapHostPortSet_ = false;

    /**
     * The keys of this Hashtable are String instances containing application EID names of interest.
     * The associated values are corresponding com.ibm.eim.Eid instances.
     */
    private Hashtable   eidsByName_ = new Hashtable();
    /**
     * Maps each connection spec to the key pair published for it. Only getKeyPair fills it.
     */
    private Hashtable   publishedKeyPairs_ = new Hashtable();

    /**
     * Null turns off tracing to a writer. The java.util.logging calls are independent of this
     * field. A writer cannot be serialized, so a deserialized factory has none until one is set.
     */
    transient PrintWriter logWriter_;
    static final String className = "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl"; 
    private static final Logger logger =
        Logger.getLogger("com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
    private static final String rbName = null;           // ResourceBundle name

    /**
     * Creates a ConnectionFactory instance.  The ConnectionFactory instance is initialized with the ConnectionManager instance
     * which is passed by the application server.
     *
     * <p>Containers that support pooling and container-managed sign-on use the ConnectionManager implementation
     * provided by the Application Server.
     */
    public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
        final String methodName = "createConnectionFactory";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, cxManager);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.createConnectionFactory(")
            .append(cxManager).append(")").toString());
        // A null manager throws NullPointerException before any connection factory is built.
        if (cxManager == null) throw new NullPointerException();
        Object retCode = new ConnectionFactoryImpl(this, cxManager);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }

    /**
     * Creates a ConnectionFactory instance.  The ConnectionFactory instance is initialized with a
     * non-managed connection manager that is bundled into the resource adapter itself.
     *
     * <p>Containers that do not support pooling or sign-on similar to those used in managed scenarios may use a non-managed
     * ConnectionManager implementation.  Environments that cannot use connection pooling
     * due to potential problems with EJB entity context identity checks are good candidates
     * to use a non-managed ConnectionManager.
     */
    public Object createConnectionFactory() throws ResourceException {
        final String methodName = "createConnectionFactory";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /* , No parameters */);

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.createConnectionFactory");
        // The bundled non-managed manager receives the log writer held at this moment.
        Object retCode = new ConnectionFactoryImpl(this, new ConnectionManagerImpl(logWriter_));

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }

    /**
     * Creates a new ManagedConnection instance for the specified Subject and connection request information.
     */
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
        throws ResourceException {

        final String methodName = "createConnectionFactory";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, new Object[] { subject, info } );

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.createManagedConnection([subject:] ")
            .append(subject).append("; [info:] ").append(info).append(")").toString());
        ManagedConnection retCode = new ManagedConnectionImpl(this, subject, info);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }

    /**
     * Finds the managed connection instance that has identical connection request information with the
     * specified Subject and ConnectionRequestInfo instances.  If none of the connections within the
     * set under consideration match the Subject and ConnectionRequestInfo, then null is returned.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo info) throws ResourceException {
        final String methodName = "matchManagedConnections";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, new Object[] { connectionSet, subject, info } );

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.matchManagedConnections");

        // A null set and an empty set both end in a null return.
        if (connectionSet != null) {
            // The subject's user name is resolved once, outside the loop, and reused for every
            // candidate.
            String subjectUserName = ManagedConnectionImpl.getUserName(subject, logWriter_);

            for (Iterator i = connectionSet.iterator(); i.hasNext(); ) {
                Object next = i.next();
                // Entries that are not ManagedConnectionImpl are skipped rather than cast.
                if (!(next instanceof ManagedConnectionImpl)) continue;
                ManagedConnectionImpl mc = (ManagedConnectionImpl) next;

                ManagedConnectionFactory mcf  = mc.getManagedConnectionFactory();
                String                   username = mc.getUserName();
                ConnectionRequestInfoImpl mcInfo = (ConnectionRequestInfoImpl) mc.getConnectionRequestInfo();

                // A match needs this same factory, equal request info, and a non-null subject user
                // name equal to the connection's ignoring case. When the subject has no user name,
                // no connection matches, even one whose own user name is null.
                if (
                    mcf.equals(this) &&
                    mcInfo.equals(info) &&
                    (((subjectUserName != null) || (username != null)) && 
                        ((subjectUserName != null) && subjectUserName.equalsIgnoreCase(username)))) {

                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "ManagedConnectionFactoryImpl.matchManagedConnections is returning non-null.");
                        logger.log(Level.FINER, new StringBuffer("Subject username==")
                            .append(subjectUserName)
                            .append("; ManagedConnectionImpl username==")
                            .append(username).toString());
                    }
                    if (logWriter_ != null) {
                        logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.matchManagedConnections is returning non-null.");
                        logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] Subject username==")
                            .append(subjectUserName)
                            .append("; ManagedConnectionImpl username==")
                            .append(username).toString());
                    }
                    if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, mc);  
                    return mc;
                }
            }
        }
        logger.log(Level.FINER, "ManagedConnectionFactoryImpl.matchManagedConnections is returning null.");
        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.matchManagedConnections is returning null.");
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, null);
        return null;
    }

    /**
     * Checks to see if the specified Object instance is equivalent to this ManagedConnectionFactoryImpl instance.
     */
    public boolean equals(Object obj) {
        // Equality covers only the LDAP host name, key timeout, key size, LDAP port, source
        // registry name, EIM domain name and parent domain name. The SSL flag, store names and
        // passwords take no part.
        final String methodName = "equals";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, obj);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.equals(")
            .append(obj).append(")").toString());
        // On the first differing field the method returns at once, so this flag is never carried
        // as true into a later check.
        boolean mismatch = false;
        try {
            // Casting null succeeds, but the first getter call then throws. A non-factory argument
            // fails the cast. The catch block turns both cases into false.
            ManagedConnectionFactoryImpl otherMcf = (ManagedConnectionFactoryImpl) obj;

            // This comparison is null-tolerant: two null host names are equal, while null against
            // non-null is a mismatch. The string fields below follow the same rule.
            if (ldapHostName_ == null) {
                if (otherMcf.getLdapHostName() != null) {
                    mismatch = true;
                }
            } else if (!ldapHostName_.equals(otherMcf.getLdapHostName())) {
                mismatch = true;
            }
            if (mismatch) {
                logger.log(Level.FINER, new StringBuffer("Mismatch: LdapHostName (")
                    .append(ldapHostName_).append(" != ")
                    .append(otherMcf.getLdapHostName())
                    .append(")") .toString());
                if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] Mismatch: LdapHostName (")
                    .append(ldapHostName_).append(" != ")
                    .append(otherMcf.getLdapHostName())
                    .append(")") .toString());
                if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(false));
                return false;
            }

            // The package-private getters return primitives, so these values are compared with !=
            // and no boxed objects are created.
            if (
                (keyTimeoutSeconds_ != otherMcf.getKeyTimeoutSeconds0()) ||
                (keySize_ != otherMcf.getKeySize0()) ||
                (ldapHostPort_ != otherMcf.getLdapHostPort0())) {
                logger.log(Level.FINER, new StringBuffer("Mismatch: (") 
                    .append(keyTimeoutSeconds_).append(",").append(keySize_).append(",")
                    .append(ldapHostPort_).append(" != ")
                    .append(otherMcf.getKeyTimeoutSeconds0()).append(",")
                    .append(otherMcf.getKeySize0()).append(",")
                    .append(otherMcf.getLdapHostPort0())
                    .append(")") .toString());
                if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] Mismatch: (")
                    .append(keyTimeoutSeconds_).append(",").append(keySize_).append(",")
                    .append(ldapHostPort_).append(" != ")
                    .append(otherMcf.getKeyTimeoutSeconds0()).append(",")
                    .append(otherMcf.getKeySize0()).append(",")
                    .append(otherMcf.getLdapHostPort0())
                    .append(")") .toString());
                if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(false));
                return false;
            }
            
            if (sourceRegistryName_ == null) {
                if (otherMcf.getSourceRegistryName() != null) {
                    mismatch = true;
                }
            } else if (!sourceRegistryName_.equals(otherMcf.getSourceRegistryName())) {
                mismatch = true;
            }
            if (mismatch) {
                logger.log(Level.FINER, new StringBuffer("Mismatch: SourceRegistryName (")
                    .append(sourceRegistryName_).append(" != ")
                    .append(otherMcf.getSourceRegistryName())
                    .append(")") .toString());
                if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] Mismatch: SourceRegistryName (")
                    .append(sourceRegistryName_).append(" != ")
                    .append(otherMcf.getSourceRegistryName())
                    .append(")") .toString());
                if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(false));
                return false;
            }
            
            if (eimDomainName_ == null) {
                if (otherMcf.getEimDomainName() != null) {
                    mismatch = true;
                }
            } else if (!eimDomainName_.equals(otherMcf.getEimDomainName())) {
                mismatch = true;
            }
            if (mismatch) {
                logger.log(Level.FINER, new StringBuffer("Mismatch: EimDomainName (")
                    .append(eimDomainName_).append(" != ")
                    .append(otherMcf.getEimDomainName())
                    .append(")") .toString());
                if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] Mismatch: EimDomainName (")
                    .append(eimDomainName_).append(" != ")
                    .append(otherMcf.getEimDomainName())
                    .append(")") .toString());
                if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(false));
                return false;
            }
            
            if (parentDomain_ == null) {
                if (otherMcf.getParentDomain() != null) {
                    mismatch = true;
                }
            } else if (!parentDomain_.equals(otherMcf.getParentDomain())) {
                mismatch = true;
            }
            if (mismatch) {
                logger.log(Level.FINER, new StringBuffer("Mismatch: ParentDomain (")
                    .append(parentDomain_).append(" != ")
                    .append(otherMcf.getParentDomain())
                    .append(")") .toString());
                if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] Mismatch: ParentDomain (")
                    .append(parentDomain_).append(" != ")
                    .append(otherMcf.getParentDomain())
                    .append(")") .toString());
                if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(false));
                return false;
            }
            
            if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(true));
            return true;
        } catch(Throwable t) {
            if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(false));
            return false;
        }
    }

    /**
     * Returns the hash code for this ManagedConnectionFactoryImpl instance.
     */
    public int hashCode() {
        final String methodName = "hashCode";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName);

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.hashCode");
        // Built from the fields that equals compares, so equal factories have equal hash codes.
        int retCode = Objects.hash(ldapHostName_, keyTimeoutSeconds_, keySize_, ldapHostPort_,
            sourceRegistryName_, eimDomainName_, parentDomain_);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Integer(retCode));
        return retCode;
    }

    /**
     * Sets the log writer for the ManagedConnectionFactoryImpl instance.
     */
    public void setLogWriter(java.io.PrintWriter writer) {
        // The call is traced to the previous writer, if any, before that writer is replaced.
        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setLogWriter");
        logWriter_ = writer;
    }

    /**
     * Gets the log writer for the ManagedConnectionFactoryImpl instance.
     */
    public java.io.PrintWriter getLogWriter() {
        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.getLogWriter");
        return logWriter_;
    }

    /**
     * Write the trace entry to the the log stream for this ManagedConnectionFactoryImpl instance.
     * If no log stream has been established, then this method call has no effect.
     */
    final synchronized void logTrace(String message) {
        if (logWriter_ != null) {
            logWriter_.println(message);
            logWriter_.flush();
        }
    }
    /**
     * Used from static code that has no factory instance. A null writer makes the call do nothing.
     */
    private static final synchronized void logTrace(PrintWriter logWriter, String message) {
        if (logWriter != null) {
            logWriter.println(message);
            logWriter.flush();
        }
    }

    /**
     * Writes the stack trace to the the log stream for this ManagedConnectionFactoryImpl instance.
     * If no log stream has been established, then this method call has no effect.
     */
    private synchronized final void printStackTrace(Throwable t) {
        if (logWriter_ != null) {
            t.printStackTrace(logWriter_);
            logWriter_.flush();
        }
    }

    /**
     * Returns a String which is unique for the active virtual machine.
     */
    public String generateInstanceID() {
        final String methodName = "generateInstanceID";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.generateInstanceID");
        String tcpipHostName = null;
        try {
            // Any failure to resolve the local host leaves an empty host part, so the ID still has
            // three colon-separated fields.
            tcpipHostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.log(Level.FINER, "Could not determine local host name.", e);
            if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] Could not determine local host name.");
            printStackTrace(e);
            tcpipHostName = "";
        }

        // Install root of the application server, or empty if the property is not set.
        String wasServerName = System.getProperty("user.install.root", "");
        // The format is host:installRoot:randomHex. For example, host "node1", install root
        // "/opt/was" and nextLong() returning -1 give "node1:/opt/was:ffffffffffffffff".
        // Long.toHexString prints negatives as unsigned, so the last part has 1 to 16 digits
        // without leading zeros.
        String retString = new StringBuffer(tcpipHostName)
            .append(":").append(wasServerName).append(":")
            .append(Long.toHexString(randomGenerator_.nextLong())).toString();

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retString);
        return retString;
    }

    /**
     * Returns a boolean indicating whether or not the key timeout value was set.
     */
    boolean isKeyTimeoutSecondsSet() {
        final String methodName = "isKeyTimeoutSecondsSet";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(isKeyTimeoutSecondsSet_));
        return isKeyTimeoutSecondsSet_;
    }

    /**
     * Returns a boolean indicating whether or not the key size was set.
     */
    boolean isKeySizeSet() {
        final String methodName = "isKeySizeSet";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(isKeySizeSet_));
        return isKeySizeSet_;
    }

    /**
     * Returns a boolean indicating whether or not the LDAP host port was set.
     */
    boolean isLdapHostPortSet() {
        final String methodName = "isLdapHostPortSet";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(isLdapHostPortSet_));
        return isLdapHostPortSet_;
    }

    /**
     * Obtains a reference to the IdentityDomain instance which is used to publish public keys
     * and to query the existence of potential token issuers.
     */
    IdentityDomain getIdentityDomain() {
        final String methodName = "getIdentityDomain";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, identityDomain_);
        return identityDomain_;
    }

    /**
     * Sets the reference to the IdentityDomain instance which is used to publish public keys
     * and to query the existence of potential token issuers.
     */
    void setIdentityDomain(IdentityDomain identityDomain) {
        final String methodName = "setIdentityDomain";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, identityDomain);

        identityDomain_ = identityDomain;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the com.ibm.eim.ConnectInfo object that represents the information used to connect to the directory server. 
     */
    ConnectInfo getConnectInfo() {
        final String methodName = "getConnectInfo";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, ldapConnectInfo_);
        return ldapConnectInfo_;
    }

    /**
     * Sets the reference to the com.ibm.eim.ConnectInfo instance which is used to reconnect to the EIM domain when necessary.
     */
    void setConnectInfo(ConnectInfo ldapConnectInfo) {
        final String methodName = "setConnectInfo";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        ldapConnectInfo_ = ldapConnectInfo;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /**
     * Returns the key pair published for the source application and instance of the connection spec,
     * publishing it on first use.
     */
    IdentityKeyPair getKeyPair(ConnectionSpecImpl connSpec) throws EimException, ResourceException, IOException, GeneralSecurityException {
        final String methodName = "getKeyPair";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, connSpec);

        // The unlocked lookup serves the common case where the pair is already published.
        // Hashtable synchronizes its own get, so this read needs no extra lock.
        IdentityKeyPair keyPair = (IdentityKeyPair) publishedKeyPairs_.get(connSpec);
        if (keyPair == null) {
            // Re-checking under the table's lock means threads racing on the same connection spec
            // publish at most one key pair; the later thread finds the earlier one's entry.
            synchronized(publishedKeyPairs_) {
                keyPair = (IdentityKeyPair) publishedKeyPairs_.get(connSpec);
                if (keyPair == null) {
                    // The EID lookup runs before the retry block, so a failure there propagates
                    // without a reconnect attempt. Passing true means a missing application EID is
                    // created in the domain instead of failing.
                    final Eid appEid = lookupEid(connSpec.getSourceApplicationID(), true);
                    try {
                        keyPair = identityDomain_
                            .publishPublicKey(appEid, connSpec.getSourceInstanceID(), keyTimeoutSeconds_, keySize_);
                    } catch (EimException eimEx) {
                        logger.log(Level.FINER, "EimException: " + eimEx.getMessage(), eimEx);
                        logTrace("[IDTKN ERROR] EimException: " + eimEx.getMessage());
                        printStackTrace(eimEx);

                        logger.log(Level.FINER, "Attempting to reconnect to the EIM domain.");
                        logTrace("[IDTKN DIAGNOSTIC] Attempting to reconnect to the EIM domain.");
                        // There is only one reconnect and one retry. If the second
                        // publishPublicKey throws, the exception propagates, nothing is cached,
                        // and the next call starts over.
                        identityDomain_.getDomain().reconnect(ldapConnectInfo_);
                        keyPair = identityDomain_
                            .publishPublicKey(appEid, connSpec.getSourceInstanceID(), keyTimeoutSeconds_, keySize_);
                    }
                    // Only a successfully published pair is cached. Entries are keyed by the
                    // connection spec, so specs that compare equal share one pair. Nothing in this
                    // class removes an entry.
                    publishedKeyPairs_.put(connSpec, keyPair);
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, "IdentityKeyPair");
        return keyPair;
    }

    /**
     * Returns a com.ibm.eim.Eid instance which has the specified name.
     * If no such instance already exists and the "createIfNotFound" parameters is true, one is created.
     */
    private final Eid lookupEid(String name, boolean createIfNotFound) throws EimException, ResourceException {
        final String methodName = "lookupEid";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, new Boolean(createIfNotFound));

        // The same double-checked pattern as getKeyPair: an unlocked read first, then a re-check
        // under the table's lock, so each name is resolved against the domain at most once.
        Eid retCode = (Eid) eidsByName_.get(name);
        if (retCode == null) {
            synchronized(eidsByName_) {
                retCode = (Eid) eidsByName_.get(name);
                if (retCode == null) {
                    final Set eids;
                    final Domain eimDomain = identityDomain_.getDomain();
                    eids = getEidsByName(eimDomain, name, logWriter_);
                    // Zero EIDs means create one or fail, depending on createIfNotFound. Exactly
                    // one is used as is. Two or more is an error, because no single EID can be
                    // chosen.
                    if (eids.size() == 0) {
                        if (createIfNotFound) {
                            logger.log(Level.FINER, "Creating application EID with name " + name);
                            if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.lookupEid: Creating application EID with name " + name);
                            retCode = eimDomain.addUniqueEid(name, "Created by resource adapter");
                        } else {
                            throw new ResourceException(new StringBuffer("Found no EID with name ").append(name).append("\"").toString());
                        }
                    } else if (eids.size() == 1) {
                        retCode = (Eid) eids.toArray()[0];
                    } else {
                        throw new ResourceException(new StringBuffer("Found multiple EIDs with name ").append(name).append("\"").toString());
                    }

                    // Checked before caching because Hashtable.put rejects null values; this gives
                    // a clearer message than that NullPointerException would.
                    if (retCode == null) {
                        throw new ResourceException("Domain.getEids() returned a Set containing a null-valued Eid.");
                    }
                    // Only a resolved, non-null EID is cached, so a failed lookup is retried in
                    // full on the next call.
                    eidsByName_.put(name, retCode);
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }

    /**
     * Returns the EIDs with the given name, or an empty set when the directory reports the name as
     * not found. The method is static, so it takes the log writer as a parameter and traces
     * through the static logTrace overload.
     */
    private static final Set getEidsByName(Domain eimDomain, String name, PrintWriter logWriter) throws EimException {
        final String methodName = "getEidsByName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, new Object[] { eimDomain, name, logWriter });

        Set retCode = null;
        try {
            retCode = eimDomain.getEidsByName(name);
        } catch (EimException e) {
            // Only an EimException whose root cause is NameNotFoundException counts as "no such
            // EID". Every other EimException is rethrown unchanged.
            if (!(e.getRootException() instanceof NameNotFoundException)) {
                if (logger.isLoggable(Level.FINER)) logger.throwing(className, methodName, e);
                throw e;
            }

            logger.log(Level.FINER, new StringBuffer("Domain.getEidsByName(")
                .append(name).append(") threw a NameNotFoundException").toString(), e);
            if (logWriter != null) logTrace(logWriter, new StringBuffer("[IDTKN DIAGNOSTIC] Domain.getEidsByName(")
                .append(name).append(") threw a NameNotFoundException").toString());
            retCode = new HashSet(0);   // Represent the empty set for use below.
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }

    /** 
     * Returns the number of seconds that each public key is valid.
     */
    public Long getKeyTimeoutSeconds() {
        final String methodName = "getKeyTimeoutSeconds";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        Long retCode = new Long(keyTimeoutSeconds_);
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }
    long getKeyTimeoutSeconds0() {
        final String methodName = "getKeyTimeoutSeconds0";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Long(keyTimeoutSeconds_));
        return keyTimeoutSeconds_;
    }
    public void setKeyTimeoutSeconds(Long keyTimeoutSeconds) {
        final String methodName = "setKeyTimeoutSeconds";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, keyTimeoutSeconds);

        // A null argument throws NullPointerException and the set-flag stays false. With a log
        // writer present, the exception comes while the trace message is being built.
        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setKeyTimeoutSeconds(")
            .append(keyTimeoutSeconds.longValue()).append(")").toString());
        keyTimeoutSeconds_ = keyTimeoutSeconds.longValue();
        isKeyTimeoutSecondsSet_ = true;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the size, in bits, of the public/private key pair that will be created and stored for the application group.
     */
    public Integer getKeySize() {
        final String methodName = "getKeySize";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        Integer retCode = new Integer(keySize_);
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }
    int getKeySize0() {
        final String methodName = "getKeySize0";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Integer(keySize_));
        return keySize_;
    }
    public void setKeySize(Integer keySize) {
        final String methodName = "setKeySize";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, keySize);

        // A null argument throws NullPointerException, as in setKeyTimeoutSeconds, and
        // isKeySizeSet_ stays false.
        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setKeySize(")
            .append(keySize.intValue()).append(")").toString());
        keySize_ = keySize.intValue();
        isKeySizeSet_ = true;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the name of the directory server host name containing the EIM domain.
     */
    public String getLdapHostName() {
        final String methodName = "getLdapHostName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, ldapHostName_);
        return ldapHostName_;
    }
    public void setLdapHostName(String name) {
        final String methodName = "setLdapHostName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, name);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setLdapHostName(")
            .append(name).append(")").toString());
        // Null is rejected, so the field can be null only while this setter has never been called.
        // The same holds for the other string setters below.
        if (name == null) throw new NullPointerException("name");
        ldapHostName_ = name;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the the TCP/IP port on which the directory server host is listening for connections.
     */
    public Integer getLdapHostPort() {
        final String methodName = "getLdapHostPort";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        Integer retCode = new Integer(ldapHostPort_);
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }
    int getLdapHostPort0() {
        final String methodName = "getLdapHostPort0";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Integer(ldapHostPort_));
        return ldapHostPort_;
    }
    public void setLdapHostPort(Integer port) {
        final String methodName = "setLdapHostPort";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, port);

        // A null argument throws NullPointerException, as in setKeyTimeoutSeconds, and
        // isLdapHostPortSet_ stays false.
        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setLdapHostPort(")
            .append(port.intValue()).append(")").toString());
        ldapHostPort_ = port.intValue();
        isLdapHostPortSet_ = true;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the EIM identifier name to use as the source registry for the EIM token.
     */
    public String getSourceRegistryName() {
        final String methodName = "getSourceRegistryName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, sourceRegistryName_);
        return sourceRegistryName_;
    }
    public void setSourceRegistryName(String name) {
        final String methodName = "setSourceRegistryName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, name);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setSourceRegistryName(")
            .append(name).append(")").toString());
        if (name == null) throw new NullPointerException("name");
        sourceRegistryName_ = name;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the EIM domain name.
     */
    public String getEimDomainName() {
        final String methodName = "getEimDomainName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, eimDomainName_);
        return eimDomainName_;
    }
    public void setEimDomainName(String name) {
        final String methodName = "setEimDomainName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, name);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setEimDomainName(")
            .append(name).append(")").toString());
        if (name == null) throw new NullPointerException("name");
        eimDomainName_ = name;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the EIM parent domain name.
     */
    public String getParentDomain() {
        final String methodName = "getParentDomain";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, parentDomain_);
        return parentDomain_;
    }
    public void setParentDomain(String name) {
        final String methodName = "setParentDomain";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, name);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setParentDomain(")
            .append(name).append(")").toString());
        if (name == null) throw new NullPointerException("name");
        parentDomain_ = name;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns a Boolean indicating if the directory is enabled for SSL connections.
     */
    public Boolean isUseSSL() {
        final String methodName = "isUseSSL";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        Boolean retCode = new Boolean(useSSL_);
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, retCode);
        return retCode;
    }
    boolean isUseSSL0() {
        final String methodName = "isUseSSL0";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, new Boolean(useSSL_));
        return useSSL_;
    }
    public void setUseSSL(Boolean useSSL) {
        final String methodName = "setUseSSL";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, useSSL);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setUseSSL(")
            .append(useSSL).append(")").toString());
        // Null is rejected, so useSSL_ keeps its false default until a value is supplied.
        if (useSSL == null) throw new NullPointerException("value");
        useSSL_ = useSSL.booleanValue();

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the trust store file used to verify use of SSL protocol when using an SSL connection to a directory server.
     */
    public String getTrustStoreName() {
        final String methodName = "getTrustStoreName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, trustStoreName_);
        return trustStoreName_;
    }
    public void setTrustStoreName(String name) {
        final String methodName = "setTrustStoreName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, name);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setTrustStoreName(")
            .append(name).append(")").toString());
        if (name == null) throw new NullPointerException("name");
        trustStoreName_ = name;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the password of the trust store file used when connecting to a directory server using SSL.
     */
    public String getTrustStorePassword() {
        final String methodName = "getTrustStorePassword";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        // The trace records a fixed label instead of the password value.
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, "trustStorePassword");
        return trustStorePassword_;
    }
    public void setTrustStorePassword(String password) {
        final String methodName = "setTrustStorePassword";
        // The trace records the literal word "password", never the argument.
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, "password");

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setTrustStorePassword(password)");
        if (password == null) throw new NullPointerException("password");
        trustStorePassword_ = password;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the key store file used to negotiate the use of SSL protocol when using an SSL connection to a directory server.
     */
    public String getKeyStoreName() {
        final String methodName = "getKeyStoreName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, keyStoreName_);
        return keyStoreName_;
    }
    public void setKeyStoreName(String name) {
        final String methodName = "setKeyStoreName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, name);

        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setKeyStoreName(")
            .append(name).append(")").toString());
        if (name == null) throw new NullPointerException("name");
        keyStoreName_ = name;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * Returns the password for the key store file used when connecting to a directory server using SSL.
     */
    public String getKeyStorePassword() {
        final String methodName = "getKeyStorePassword";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        // The trace records a fixed label instead of the password value.
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, "keyStorePassword");
        return keyStorePassword_;
    }
    public void setKeyStorePassword(String password) {
        final String methodName = "setKeyStorePassword";
        // The trace records the literal word "password", never the argument.
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, "password");

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setKeyStorePassword(password)");
        if (password == null) throw new NullPointerException("password");
        keyStorePassword_ = password;

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * This access method exists, but does not do anything (except indicate in the trace log that
     * it was called) because this MCF does not use either user names or passwords.
     */
    public String getUserName() {
        final String methodName = "getUserName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.getUserName() was called.  Returning null.");
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, null);
        return null;
    }
    public void setUserName(String userName) {
        final String methodName = "setUserName";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, userName);

        // The argument appears only in the trace and is never stored.
        if (logWriter_ != null) logTrace(new StringBuffer("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setUserName was called.  The specified userName (")
            .append(userName).append(") is disregarded.").toString());

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }

    /** 
     * This access method exists, but does not do anything (except indicate in the trace log that it
     * was called) because this MCF does not use either user names or passwords.
     */
    public String getPassword() {
        final String methodName = "getPassword";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName /*, NO PARAMETERS*/);

        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.getPassword() was called.  Returning null.");
        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName, null);
        return null;
    }
    public void setPassword(String password) {
        final String methodName = "setPassword";
        if (logger.isLoggable(Level.FINER)) logger.entering(className, methodName, "password");

        // The password is neither stored nor written to the trace.
        if (logWriter_ != null) logTrace("[IDTKN DIAGNOSTIC] ManagedConnectionFactoryImpl.setPassword() was called.  The specified password is disregarded.");

        if (logger.isLoggable(Level.FINER)) logger.exiting(className, methodName);
    }
}
