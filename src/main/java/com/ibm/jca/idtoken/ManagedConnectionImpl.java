/*
 * Implements a JCA managed connection that hands out ConnectionImpl handles and generates EIM
 * identity tokens for an authenticated user name. At construction it merges settings from the
 * factory, the caller's Subject and the request's ConnectionSpecImpl into one
 * MergedConnectionInfo, which stays fixed for the connection's life. On the first token request it
 * logs on to an EIM domain. The domain URL is either built from the LDAP host and parent domain or
 * found by searching the server's domains by name, and the domain and its ConnectInfo are then
 * stored on the factory so other managed connections share them. It tracks its handles and
 * listeners and fires CONNECTION_CLOSED when a handle closes. After destroy it refuses new handles
 * and metadata, and it never supports local or XA transactions.
 */
package com.ibm.jca.idtoken;

import com.ibm.eim.ConnectInfo;
import com.ibm.eim.Domain;
import com.ibm.eim.DomainManager;
import com.ibm.eim.EimException;
import com.ibm.eim.SSLInfo;
import com.ibm.eim.token.IdentityDomain;
import com.ibm.eim.token.IdentityKeyPair;
import com.ibm.eim.token.IdentityToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public final class ManagedConnectionImpl
    implements
    ManagedConnection,
    IdentityTokenFactory
{

    private static final String copyright =
        "Copyright (C) 2004 Acme Widgets Ltd and others.";

    /**
     * Serial version id.
     */
    static final long serialVersionUID = 1L;

    /**
     * Writer for displaying connection information and logging error
     * messages.
     */
    PrintWriter logWriter_;

    /**
     * Set to true by destroy and never cleared. getConnection and getMetaData check it through
     * verifyNotDestroyed, and a second destroy call fails on it.
     */
    private boolean destroyed_;

    /**
     * Registered listeners, with no duplicates (by equals). The Vector is also the lock for adding
     * and removing. close walks it to send CONNECTION_CLOSED events.
     */
    private Vector connectionEventListeners_ = new Vector();

    /**
     * Handles currently tied to this managed connection: added by getConnection and
     * associateConnection, removed one at a time by close, and emptied by cleanup and destroy.
     */
    private Vector handles_ = new Vector();

    /**
     * The request info exactly as passed to the constructor, unmerged. getConnectionRequestInfo
     * returns it; token generation reads only the merged copy.
     */
    private ConnectionRequestInfo connReqInfo_;

    /**
     * Settings merged once in the constructor. Every later read of user name, LDAP, SSL and domain
     * settings comes from here.
     */
    private MergedConnectionInfo mergedConnectionInfo_;

    /**
     * The owning factory. Besides supplying settings and key pairs, it is the lock that serialises
     * EIM domain logon across all managed connections sharing it.
     */
    private ManagedConnectionFactoryImpl mcf_;

    private ManagedConnectionMetaDataImpl metaData_;

    /**
     * Set only during lazy logon in generateIdentityToken, either built directly or found by
     * findUniqueMatchingDomain.
     */
    private String eimDomainUrl_;

    /**
     * Per-connection copy of the factory's shared domain. It is null until the factory has one or
     * this connection logs on.
     */
    private IdentityDomain identityDomain_;

    /**
     * Fetched from the factory on the first token request and then reused for every later token
     * from this connection.
     */
    private IdentityKeyPair identityKeyPair_;

    /**
     * Leading attribute of an EIM domain's LDAP name. It is used both to build a domain URL from a
     * simple name and to match domains found on the server.
     */
    private static final String DOMAIN_PREFIX = "ibm-eimdomainname=";

    /*
     * Logging and tracing variables.
     */
    static final String className;
    private static final Logger logger;
    private static final String rbName;
    /**
     * The logger is keyed on this class's fully qualified name, so FINER entry, exit and throwing
     * traces for every method here can be switched on through that one logger.
     */
    static
    {
        className = ManagedConnectionImpl.class.getName();
        logger = Logger.getLogger("com.ibm.jca.idtoken.ManagedConnectionImpl");
        rbName = null;
    }

    /**
     * The factory must not be null. The log writer is taken from the factory once, here. The
     * settings are merged now; a null Subject contributes no user name and no credential. The
     * identity domain may still be null, and logon then waits for the first token request.
     */
    ManagedConnectionImpl(ManagedConnectionFactoryImpl mcf,
            Subject subject, ConnectionRequestInfo cri)
        throws ResourceException
    {
        // Rejected up front because the constructor immediately reads the log writer, settings and
        // identity domain from the factory.
        if (mcf == null)
        {
            throw new NullPointerException("mcf");
        }
        mcf_ = mcf;

        logWriter_ = mcf_.getLogWriter();

        if (logWriter_ != null)
        {
            logTrace(new StringBuffer(
                "[IDTKN DIAGNOSTIC] Constructing ManagedConnectionImpl mcf = ")
                .append(mcf.hashCode()).append(", subject = ").append(subject)
                .append(", cri = ").append(cri).toString());
        }

        connReqInfo_ = cri;
        // Merging happens here, once. A later getConnection with a different Subject or request
        // info does not change these settings.
        mergedConnectionInfo_ = mergeConnectionInfo(mcf, subject, cri,
            logWriter_);

        identityDomain_ = mcf_.getIdentityDomain();

        // The metadata object keeps a reference back to this connection, so it is created last,
        // after the fields it may read are set.
        metaData_ = new ManagedConnectionMetaDataImpl(this);
    }

    /**
     * Registers a listener for connection events. A null listener fails with NullPointerException,
     * and a listener already present (by equals) is not added twice.
     */
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        final String mn = "addConnectionEventListener";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, listener);
        }

        if (logWriter_ != null)
        {
            logTrace(
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.addConnectionEventListener(): listener = ")
                    .append(listener).toString());
        }

        if (listener == null)
        {
            NullPointerException npe = new NullPointerException();
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, npe);
            }
            throw npe;
        }

        // Locking on the Vector makes the contains-then-add step atomic, so two threads adding the
        // same listener cannot both insert it.
        synchronized (connectionEventListeners_)
        {
            if (connectionEventListeners_ == null)
            {
                connectionEventListeners_ = new Vector();
            }

            if (!connectionEventListeners_.contains(listener))
            {
                connectionEventListeners_.add(listener);
            }
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /**
     * Moves an existing handle onto this managed connection. If the handle belongs to another
     * managed connection, that one first drops it and tells its own listeners the handle closed.
     */
    public void associateConnection(Object connection)
        throws ResourceException
    {
        final String mn = "associateConnection";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, connection);
        }

        if (connection == null)
        {
            NullPointerException npe = new NullPointerException();
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, npe);
            }
            throw npe;
        }
        logger.log(Level.FINER,
            new StringBuffer("connection = ").append(connection.hashCode())
                .append(" ;  this = ").append(this.hashCode()).toString());

        if (logWriter_ != null)
        {
            logTrace(
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.associateConnection() connection = ")
                    .append(connection.hashCode()).append(" ;  this = ")
                    .append(this.hashCode()).toString());
        }

        // A handle of any other type gets javax.resource.spi.SecurityException rather than a raw
        // ClassCastException, so callers see a resource-adapter exception.
        ConnectionImpl conn = null;
        try
        {
            conn = (ConnectionImpl) connection;
        }
        catch (ClassCastException cce)
        {
            logger
                .log(
                    Level.FINER,
                    "ManagedConnectionImpl.associateConnection(): connection is not an instance of ConnectionImpl.",
                    cce);
            logTrace(
                "[IDTKN ERROR] ManagedConnectionImpl.associateConnection(): connection is not an instance of ConnectionImpl.");

            javax.resource.spi.SecurityException se = new javax.resource.spi.SecurityException(
                "Connection is not an instance of ConnectionImpl.");
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, se);
            }
            throw se;
        }

        // Closing through the old owner comes before adding the handle here. That removes it from
        // the old owner's handles_ and fires CONNECTION_CLOSED there, so it is never listed under
        // two managed connections at once.
        if (!conn.getManagedConnection().equals(this))
        {
            conn.getManagedConnection().close(conn);
        }

        handles_.add(conn);
        // The handle is repointed last, so its getManagedConnection answers this object only after
        // the old owner has let go of it.
        conn.associateConnection(this);

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /**
     * Drops all handle references but keeps listeners, merged settings, the domain and the key
     * pair, and does not mark the connection destroyed, so it can hand out handles again.
     */
    public void cleanup() throws ResourceException
    {
        final String mn = "cleanup";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }

        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.cleanup");
        }

        // Handles are cleared without any events being sent. Listeners hear only of closes that go
        // through close.
        handles_.clear();

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /**
     * Marks this managed connection unusable. A second call throws
     * javax.resource.spi.IllegalStateException instead of passing silently.
     */
    public void destroy() throws ResourceException
    {
        final String mn = "destroy";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }

        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.destroy");
        }

        if (destroyed_)
        {
            logTrace("[IDTKN ERROR] ManagedConnection is already destroyed.");
            javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException(
                "ManagedConnection is already destroyed.");
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, ise);
            }
            throw ise;
        }
        // Handles are released before the flag is set. Listeners stay registered and no event is
        // fired.
        handles_.clear();
        destroyed_ = true;

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /**
     * Only traces its own invocation; it releases nothing and does not call the superclass
     * finalizer.
     */
    protected void finalize() throws Throwable
    {
        final String mn = "finalize";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }

        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.finalize");
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /**
     * Each call makes a new handle bound to this managed connection and the given Subject. The
     * request info is only logged; the settings merged at construction stay in force.
     */
    public Object getConnection(Subject subject,
            ConnectionRequestInfo cri) throws ResourceException
    {
        final String mn = "getConnection";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, new Object[] { subject, cri });
        }

        if (logWriter_ != null)
        {
            logTrace(
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.getConnection(): subject = ")
                    .append(subject).append(", connectionRequestInfo = ")
                    .append(cri).toString());
        }

        // Checked before any handle is built, so a destroyed connection never hands out a new one.
        verifyNotDestroyed();

        ConnectionImpl newConnection = new ConnectionImpl(this, subject);

        logger.log(Level.FINER, 
                new StringBuffer("Creating new ConnectionImpl = ")
                .append(newConnection.hashCode())
                .toString());
        
        if (logWriter_ != null)
        {
            logTrace(
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.getConnection: Creating new ConnectionImpl = ")
                    .append(newConnection.hashCode()).toString());
        }

        // The new handle is tracked so that close, cleanup and destroy can find it.
        handles_.add(newConnection);

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, newConnection);
        }

        return newConnection;
    }

    /**
     * Local transactions are not offered, so every call ends in NotSupportedException after the
     * entering trace.
     */
    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        final String mn = "getLocalTransaction";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }

		NotSupportedException nse =  new NotSupportedException("getLocalTransaction");
        if (logger.isLoggable(Level.FINER))
        {
            logger.throwing(className, mn, nse);
        }
        throw nse;
    }

    /**
     * Returns the single metadata object made in the constructor. It fails with
     * IllegalStateException once the connection is destroyed.
     */
    public ManagedConnectionMetaData getMetaData() throws ResourceException
    {
        final String mn = "getMetaData";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }

        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.getMetaData");
        }

        verifyNotDestroyed();
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, metaData_);
        }
        return metaData_;
    }

    /**
     * XA transactions are not offered, so every call ends in NotSupportedException.
     */
    public XAResource getXAResource() throws ResourceException
    {
        final String mn = "getXAResource";

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }

		NotSupportedException nse =  new NotSupportedException("getXAResource");
        if (logger.isLoggable(Level.FINER))
        {
            logger.throwing(className, mn, nse);
        }
        throw nse;
    }

    /**
     * Unregisters the first listener equal to the argument. A null listener fails with
     * NullPointerException, and one that was never registered is ignored.
     */
    public void removeConnectionEventListener(
            ConnectionEventListener listener)
    {
        final String mn = "removeConnectionEventListener";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, listener);
        }

        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.removeConnectionEventListener");
        }

        if (listener == null)
        {
            NullPointerException npe = new NullPointerException();
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, npe);
            }
            throw npe;
        }

        synchronized (connectionEventListeners_)
        {
            if (connectionEventListeners_ != null)
            {
                connectionEventListeners_.remove(listener);
            }
        }

        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /*-------------------------------------------------------------------
    | Method name:  getLogWriter
    | Description:  Gets the log writer.
    | Input:        none.
    | Output:       Writer used for error logging and tracing.
    +-----------------------------------------------------------------*/
    public PrintWriter getLogWriter() throws ResourceException
    {
        return logWriter_;
    }

    /*-------------------------------------------------------------------
    | Method name: setLogWriter
    | Description: Sets the log writer.
    | Input: writer - New log writer.
    | Output: none
    +-----------------------------------------------------------------*/
    public void setLogWriter(PrintWriter writer)
        throws ResourceException
    {
        // The notice is written to the old writer before the swap. Passing null turns off all
        // logTrace and printStackTrace output from then on.
        if (logWriter_ != null)
        {
            logTrace(
                            "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.setLogWriter");
        }

        logWriter_ = writer;
    }

    /*-------------------------------------------------------------------
    | Method name: logTrace
    | Description: Logs to the log writer.
    | Input: s - string to log.
    | Output: none.
    +-----------------------------------------------------------------*/
    final synchronized void logTrace(String s)
    {
        if (logWriter_ != null)
        {
            logWriter_.println(s);
            logWriter_.flush();
        }
    }

    /*-------------------------------------------------------------------
    | Method name: logTrace
    | Description: Static version of log writer.
    | Input: logWriter - logging Writer
    |        s         - string to write
    | Output: none
    | Exceptions: none
    +-----------------------------------------------------------------*/
    private static final synchronized void logTrace(PrintWriter logWriter,
            String s)
    {
        if (logWriter != null)
        {
            logWriter.println(s);
            logWriter.flush();
        }
    }

    /**
     * Writes nothing when no log writer is set, even though callers pass the exception
     * unconditionally.
     */
    final synchronized void printStackTrace(Throwable t)
    {
        if (logWriter_ != null)
        {
            t.printStackTrace(logWriter_);
            logWriter_.flush();
        }
    }

    /**
     * Replaces the owning factory; null fails with NullPointerException. The log writer, merged
     * settings, cached domain and key pair taken from the earlier factory are left as they are.
     */
    void setManagedConnectionFactory(ManagedConnectionFactoryImpl mcf)
    {
        final String mn = "setManagedConnectionFactory";
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, mcf);
        }
    
        if (mcf == null)
        {
            NullPointerException npe = new NullPointerException();
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, npe);
            }
            throw npe;
        }
        
        if (logWriter_ != null)
        {
            logTrace(
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.setManagedConnectionFactory(): mcf = ")
                    .append(mcf.hashCode()).toString());
        }
        
        mcf_ = mcf;
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    ManagedConnectionFactory getManagedConnectionFactory()
    {
        final String mn = "getManagedConnectionFactory";
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, mcf_);
        }
        return mcf_;
    }

    ConnectionRequestInfo getConnectionRequestInfo()
    {
        final String mn = "getConnectionRequestInfo";
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, connReqInfo_);
        }
        return connReqInfo_;
    }

    /**
     * Called by a handle when it closes. It stops tracking the handle and tells every registered
     * listener with one shared CONNECTION_CLOSED event carrying that handle.
     */
    void close(ConnectionImpl closingHandle) throws ResourceException
    {
        final String mn = "close";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, closingHandle);
        }
        
        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.close");
        }
        
        // A null handle removes nothing, but the event is still sent, with a null handle.
        if (closingHandle != null)
        {
            handles_.remove(closingHandle);
        }
        // The event is built only when someone is listening. One ConnectionEvent object is passed
        // to all listeners in registration order.
        if (connectionEventListeners_.size() != 0)
        {
            Enumeration enumeration = connectionEventListeners_.elements();
            ConnectionEvent cEvent = new ConnectionEvent(this,
                ConnectionEvent.CONNECTION_CLOSED);
            cEvent.setConnectionHandle(closingHandle);
            while (enumeration.hasMoreElements())
            {
                ConnectionEventListener listener = (ConnectionEventListener) enumeration
                    .nextElement();
                listener.connectionClosed(cEvent);
            }
        }        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }    
    }

    MergedConnectionInfo getMergedConnectionInfo()
    {
        final String mn = "getMergedConnectionInfo";
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, mergedConnectionInfo_);
        }
        return mergedConnectionInfo_;
    }

    /**
     * Returns the merged user name: the Subject's principal name when one was found, otherwise
     * whatever the factory or ConnectionSpecImpl supplied.
     */
    String getUserName()
    {
        final String mn = "getUserName";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
    
        String retCode = mergedConnectionInfo_.getUserName();
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, retCode);
        }
        return retCode;
    }

    boolean isDestroyed()
    {
        final String mn = "isDestroyed";
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, new Boolean(destroyed_));
        }
        return destroyed_;
    }

    /**
     * Guard shared by getConnection and getMetaData. After destroy it throws
     * javax.resource.spi.IllegalStateException.
     */
    private void verifyNotDestroyed() throws ResourceException
    {
        final String mn = "verifyNotDestroyed";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
    
        
        if (destroyed_)
        {
            javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException(
                "ManagedConnection is destroyed");
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, ise);
            }
            throw ise;
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn);
        }
    }

    /**
     * Generates a token for the user name merged at construction. If that name is null, the
     * overload below throws javax.resource.spi.SecurityException.
     */
    public IdentityToken generateIdentityToken() throws ResourceException
    {
        final String mn = "generateIdentityToken";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn);
        }
    
        if (logWriter_ != null)
        {
            logTrace(
                "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.generateIdentityToken()");
        }
    
        // The user name comes from mergedConnectionInfo_, not from any Subject on the handle that
        // asked.
        String authenticatedUserName = mergedConnectionInfo_.getUserName();
        IdentityToken retCode = generateIdentityToken(authenticatedUserName);
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, retCode);
        }
    
        return retCode;
    }

    /**
     * Generates a token in three steps: lazy EIM domain logon shared through the factory, a key
     * pair cached per connection, then the generate call with one reconnect-and-retry.
     * EimException and IOException reach the caller as ResourceException, and
     * GeneralSecurityException as javax.resource.spi.SecurityException.
     */
    public IdentityToken generateIdentityToken(String authenticatedUserName)
        throws ResourceException
    {
        final String mn = "generateIdentityToken";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, authenticatedUserName);
        }
    
        if (logWriter_ != null)
        {
            logTrace(
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC] ManagedConnectionImpl.generateIdentityToken(")
                    .append(authenticatedUserName).append(")").toString());
        }
    
        IdentityToken idToken = null;
    
        try
        {
            // First ensure that authenticatedUserName is not null. If it is, we
            // must
            // throw a javax.resource.spi.SecurityException.
            if (authenticatedUserName == null)
            {
                javax.resource.spi.SecurityException se = new javax.resource.spi.SecurityException(
                    "No authenticated user name was specified.");
                if (logger.isLoggable(Level.FINER))
                {
                    logger.throwing(className, mn, se);
                }
                throw se;
            }
    
            // The source registry name is read before logon so it can appear in the diagnostic
            // dump and be passed to generate.
            String sourceRegistryName = mergedConnectionInfo_
                .getSourceRegistryName();
    
            // Perform lazy logon to the EIM domain, if necessary.
            if (identityDomain_ == null)
            {
                // Locking on the factory makes all managed connections of one factory log on at
                // most once between them. The second null check sees a domain another thread
                // stored while this one waited.
                synchronized (mcf_)
                {
                    if (identityDomain_ == null)
                    {
                        // double-checked locking
                        identityDomain_ = mcf_.getIdentityDomain();
                        if (identityDomain_ == null)
                        {
                            // Get LDAP connection parameters and set up the
                            // connectInfo parameter (for the getDomain() call).
                            String ldapHostName = mergedConnectionInfo_
                                .getLdapHostName();
                            int ldapHostPort = mergedConnectionInfo_
                                .getLdapHostPort();
                            String ldapHostUrl = new StringBuffer("ldap://")
                                .append(ldapHostName).append(":").append(
                                    ldapHostPort).toString();
    
                            // Get EIM domain connection parameters and find the
                            // right EIM domain.
                            String eimDomainName = mergedConnectionInfo_
                                .getEimDomainName();
                            String parentDomain = mergedConnectionInfo_
                                .getParentDomain();
    
                            // Now generate the SSL info object (for the
                            // connectInfo parameter).
                            ConnectInfo ldapConnectInfo = null;
                            String ldapUid = mergedConnectionInfo_
                                .getLdapConnectionUid();
                            String ldapPwd = mergedConnectionInfo_
                                .getLdapConnectionPwd();
    
                            // With SSL the ConnectInfo carries the trust and key stores plus a
                            // "simple" bind with the LDAP uid and password; without SSL it holds
                            // only the uid and password.
                            if (mergedConnectionInfo_.isUseSSL())
                            {
                                // Create an SSLInfo object inside a
                                // privileged action.
                                final MergedConnectionInfo mciFinal = mergedConnectionInfo_;
                                // The SSLInfo is built inside doPrivileged, so any permission
                                // checks during its construction are judged against this code's
                                // permissions rather than the caller's.
                                SSLInfo sslInfo = (SSLInfo) AccessController
                                    .doPrivileged(new PrivilegedAction()
                                    {
                                        public Object run()
                                        {
                                            return new SSLInfo(mciFinal
                                                .getTrustStoreName(), mciFinal
                                                .getTrustStorePassword(),
                                                mciFinal.getKeyStoreName(),
                                                mciFinal.getKeyStorePassword());
                                        }
                                    });
                                ldapConnectInfo = new ConnectInfo("simple",
                                    ldapUid, ldapPwd, sslInfo);
                            }
                            else
                            {
                                ldapConnectInfo = new ConnectInfo(ldapUid,
                                    ldapPwd);
                            }
    
                            // A null or all-whitespace parent domain triggers a search of the
                            // server's domains by simple name. Otherwise the full URL is built
                            // directly with no lookup.
                            if ((parentDomain == null)
                                || (parentDomain.trim().length() == 0))
                            {
                                logger
                                    .log(
                                        Level.FINER,
                                        new StringBuffer(
                                            "Seeking a domain name starting with |")
                                            .append(DOMAIN_PREFIX).append(
                                                eimDomainName).append("| ...")
                                            .toString());
                                if (logWriter_ != null)
                                {
                                    logTrace(
                                        new StringBuffer(
                                            "[IDTKN DIAGNOSTIC] Seeking a domain name starting with |")
                                            .append(DOMAIN_PREFIX).append(
                                                eimDomainName).append(
                                                "| ...").toString());
                                }
                                eimDomainUrl_ = findUniqueMatchingDomain(
                                    eimDomainName, ldapHostUrl, ldapConnectInfo);
                            }
                            else
                            {
                                eimDomainUrl_ = new StringBuffer(ldapHostUrl)
                                    .append("/").append(DOMAIN_PREFIX).append(
                                        eimDomainName).append(",").append(
                                        parentDomain).toString();
                            }
    
                            // The settings dump, including the LDAP uid but not the password, goes
                            // to the FINER logger only when a log writer is also set.
                            if (logWriter_ != null)
                            {
                                String logString = new StringBuffer(
                                    "   sourceApplicationID == |")
                                    .append(
                                        mergedConnectionInfo_
                                            .getConnectionSpec()
                                            .getSourceApplicationID()).append(
                                        "|\n").append(
                                        "   sourceInstanceID == |").append(
                                        mergedConnectionInfo_
                                            .getConnectionSpec()
                                            .getSourceInstanceID()).append(
                                        "|\n").append(
                                        "   sourceRegistryName == |").append(
                                        sourceRegistryName).append("|\n")
                                    .append("   ldapUid == |").append(ldapUid)
                                    .append("|\n").append(
                                        "   ldapHostUrl == |").append(
                                        ldapHostUrl).append("|\n").append(
                                        "   eimDomainName == |").append(
                                        eimDomainName).append("|\n").append(
                                        "   parentDomain == |")
                                    .append(parentDomain).append("|\n").append(
                                        "   eimDomainUrl == |").append(
                                        eimDomainUrl_).append("|").toString();
                                logger.log(Level.FINER, logString);
                                logTrace(
                                    new StringBuffer(
                                        "[IDTKN DIAGNOSTIC]  ManagedConnectionImpl.generateIdentityToken(")
                                        .append(authenticatedUserName).append(
                                            "):\n").append(logString)
                                        .toString());
                            }
    
                            // Connection failures here throw EimException, which the outer catch
                            // turns into ResourceException. In that case nothing is stored on the
                            // factory, and the next request tries to log on again.
                            identityDomain_ = connectToDomain(eimDomainUrl_,
                                ldapConnectInfo, logWriter_);
                            // Storing both the domain and the ConnectInfo on the factory lets
                            // other managed connections skip logon, and gives the reconnect path
                            // below the credentials to use.
                            mcf_.setIdentityDomain(identityDomain_);
                            mcf_.setConnectInfo(ldapConnectInfo);
                        }
                    }
                }
            }
    
            if (identityKeyPair_ == null)
            {
                // The key pair is per connection, so this connection itself is the lock rather
                // than the factory. The pair is chosen by the merged ConnectionSpec.
                synchronized (this)
                {
                    if (identityKeyPair_ == null)
                    {
                        identityKeyPair_ = mcf_
                            .getKeyPair(mergedConnectionInfo_
                                .getConnectionSpec());
                    }
                }
            }
    
            try
            {
                // The two trailing arguments are passed as null.
                idToken = identityDomain_.generate(identityKeyPair_,
                    authenticatedUserName, sourceRegistryName, null, null);
            }
            catch (EimException e)
            {
                logger.log(Level.FINER,
                    new StringBuffer("EimException: ")
                        .append(e.getMessage()).toString(), e);
                logTrace(new StringBuffer(
                    "[IDTKN ERROR] EimException: ").append(e.getMessage())
                    .toString());
                // The first failure is logged in full but not thrown. A reconnect and a single
                // retry follow.
                printStackTrace(e);
                // The generate call failed, so reconnect to the domain.
                logger.log(Level.FINER,
                        "Attempting to reconnect to the EIM domain.");
                
                if (logWriter_ != null)
                {
                    logTrace("[IDTKN DIAGNOSTIC] Attempting "
                        + "to reconnect to the EIM domain.");
                }
    
                // Reconnect uses the ConnectInfo stored on the factory, which may come from a
                // different managed connection than this one's own settings.
                identityDomain_.getDomain().reconnect(
                    mcf_.getConnectInfo());
    
                // Retry the call.
                idToken = identityDomain_.generate(identityKeyPair_,
                    authenticatedUserName, sourceRegistryName, null, null);
            }
            // A null token is still returned to the caller. It is reported, on both the logger and
            // the writer, only when a log writer is set.
            if (logWriter_ != null)
            {
                if (idToken == null)
                {
                    logger
                        .log(
                            Level.FINER,
                            "A null-valued identity token was returned from generate().");
                    logTrace("[IDTKN ERROR] A null-valued "
                                    + "identity token was returned from generate().");
                }
                else
                {
                    logger.log(Level.FINER,
                        new StringBuffer(
                            "Generated idToken for ").append(
                            authenticatedUserName).append(" / ").append(
                            sourceRegistryName).toString());
                    if (logWriter_ != null)
                    {
                        logTrace(
                                                new StringBuffer(
                                                    "[IDTKN INFORMATION] Generated idToken for ")
                                                    .append(authenticatedUserName)
                                                    .append(" / ").append(
                                                        sourceRegistryName)
                                                    .toString());
                    }
                }
            }
        }
        catch (EimException e)
        {
            logger.log(Level.FINER,
                new StringBuffer("EimException: ")
                    .append(e.getMessage()).toString(), e);
            logTrace(new StringBuffer(
                "[IDTKN ERROR] EimException: ").append(e.getMessage())
                .toString());
            printStackTrace(e);
            // Only the message is carried over into the ResourceException; the original exception
            // is logged and its stack printed, but not chained.
            ResourceException re = new ResourceException(e.getMessage());
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, re);
            }
            throw re;
        }
        catch (IOException e)
        {
            logger.log(Level.FINER,
                new StringBuffer("IOException: ")
                    .append(e.getMessage()).toString(), e);
                            logTrace(new StringBuffer(
                                "[IDTKN ERROR] IOException: ")
                                .append(e.getMessage()).toString());
            printStackTrace(e);
            // As with EimException, only the message text travels with the ResourceException.
            ResourceException re = new ResourceException(e.getMessage());
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, re);
            }
            throw re;
        }
        catch (GeneralSecurityException e)
        {
            logger.log(Level.FINER,
                new StringBuffer(
                    "GeneralSecurityException: ").append(e.getMessage())
                    .toString(), e);
            logTrace(new StringBuffer(
                "[IDTKN ERROR] GeneralSecurityException: ").append(
                e.getMessage())
                .toString());
            printStackTrace(e);
            // Security failures are reported as the JCA SecurityException subtype, so callers can
            // tell them apart from other resource errors.
            javax.resource.spi.SecurityException se = new javax.resource.spi.SecurityException(
                e.getMessage());
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, se);
            }
            throw se;
        }
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, idToken);
        }
    
        return idToken;
    }

    /**
     * Opens the EIM domain at the given URL and wraps it as an IdentityDomain. A domain-manager
     * failure is rethrown as the EimException it raised.
     */
    private static final IdentityDomain connectToDomain(String eimDomainUrl,
            ConnectInfo ci, PrintWriter logWriter) throws EimException
    {
        final String mn = "connectToDomain";
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, new Object[] { eimDomainUrl, ci,
                logWriter });
        }
    
        Domain eimDomain = null;    
    
        // Get a valid Domain object.
        final DomainManager dmFinal = DomainManager.getInstance();
        final String urlFinal = eimDomainUrl;
        final ConnectInfo ciFinal = ci;
        try
        {
            // getDomain runs inside doPrivileged so its network and permission checks are judged
            // against this code's permissions rather than the application's.
            eimDomain = (Domain) AccessController
                .doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws EimException
                    {
                        return dmFinal.getDomain(urlFinal, ciFinal);
                    }
                });
        }
        catch (PrivilegedActionException e)
        {
            // doPrivileged wraps only checked exceptions, and run declares only EimException, so
            // the wrapped exception is that EimException and is unwrapped and rethrown.
            EimException ee = (EimException) e.getException();
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, ee);
            }
            throw ee;
        }
    
        IdentityDomain identityDomain = new IdentityDomain(eimDomain);
    
        // The IdentityDomain gets a log writer only when one was passed in.
        if (logWriter != null)
        {
            identityDomain.setLogWriter(logWriter);
        }
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, identityDomain);
        }
    
        return identityDomain;
    }

    /**
     * Lists all domains on the LDAP server and returns "ldapHostUrl/<full domain name>" for the
     * single one whose simple name matches DOMAIN_PREFIX plus eimDomainName. A case-insensitive
     * pass runs first and a case-sensitive pass breaks ties; zero or still-multiple matches throw
     * ResourceException.
     */
    private static final String findUniqueMatchingDomain(
            String eimDomainName, String ldapHostUrl,
            ConnectInfo ldapConnectInfo) throws EimException, ResourceException
    {
        final String mn = "findUniqueMatchingDomain";    
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, new Object[] { eimDomainName,
                ldapHostUrl, ldapConnectInfo });
        }
    
        String eimDomainUrl = null;
    
        // Get the set of domains on the LDAP server.
        final DomainManager dmFinal = DomainManager.getInstance();
        final String urlFinal = ldapHostUrl;
        final ConnectInfo ciFinal = ldapConnectInfo;
        Set domains = null;
        try
        {
            // The listing runs inside doPrivileged, and a PrivilegedActionException is unwrapped
            // to its EimException as in connectToDomain.
            domains = (Set) AccessController
                .doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws EimException
                    {
                        return dmFinal.getDomains(urlFinal, ciFinal);
                    }
                });
        }
        catch (PrivilegedActionException e)
        {
            EimException ee = (EimException) e.getException();
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, ee);
            }
            throw ee;
        }
    
        // Do a search to find occurrences of eimDomainName (simple name) in the
        // set of domains found above.
        int found = 0;
        Iterator iter;
        String domainName;
    
        // First do a case-insensitive search
        String searchName = new StringBuffer(DOMAIN_PREFIX).append(
            eimDomainName).toString();
        iter = domains.iterator();
        while (iter.hasNext())
        {
            domainName = (String) iter.next();
            if (searchName.equalsIgnoreCase(getSimpleName(domainName)))
            {
                // Each match overwrites eimDomainUrl, so after the loop it holds the last match.
                // That is the answer only when found ends at 1.
                eimDomainUrl = new StringBuffer(ldapHostUrl).append("/")
                    .append(domainName).toString();
                ++found;
            }
        }
    
        if (found == 0)
        {
            ResourceException re = new ResourceException(
                new StringBuffer(
                    "No EIM domain found with name starting with \"")
                    .append(eimDomainName).append("\"").toString());
            if (logger.isLoggable(Level.FINER))
            {
                logger.throwing(className, mn, re);
            }
            throw re;
        }
        else if (found == 1)
        {
            // Got a unique match.
            // Just drop through to the return statement.
        }
        else
        {
            // Now do a case-sensitive search
            iter = domains.iterator();
            // For example, "ibm-eimdomainname=sales,o=a" and "ibm-eimdomainname=Sales,o=b" both
            // match case-insensitively, giving 2. This pass keeps only the second, so the URL ends
            // in "/ibm-eimdomainname=Sales,o=b".
            found = 0;
            while (iter.hasNext())
            {
                domainName = (String) iter.next();
                if (searchName.equals(getSimpleName(domainName)))
                {
                    eimDomainUrl = new StringBuffer(ldapHostUrl).append(
                        "/").append(domainName).toString();
                    ++found;
                }
            }
            // Reached when only differently cased names matched, such as "SALES" and "sales" when
            // searching for "Sales". None matches exactly, so the lookup fails.
            if (found == 0)
            {
                ResourceException re = new ResourceException(
                    new StringBuffer(
                        "No EIM domain found with name starting with \"")
                        .append(eimDomainName).append("\"").toString());
                if (logger.isLoggable(Level.FINER))
                {
                    logger.throwing(className, mn, re);
                }
                throw re;
            }
            else if (found == 1)
            {
                // Got a unique case-sensitive match.
                // Just drop through to the return statement.
            }
            else
            {
                // Two domains with identical simple names under different parents cannot be told
                // apart by name alone. Here a parent domain must be configured instead.
                ResourceException re = new ResourceException(
                    new StringBuffer(
                        "Multiple EIM domains found with name starting with \"")
                        .append(eimDomainName).append("\"").toString());
                if (logger.isLoggable(Level.FINER))
                {
                    logger.throwing(className, mn, re);
                }
                throw re;
            }
        }
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, eimDomainUrl);
        }
    
        return eimDomainUrl;
    }

    /*
    * Returns the substring of domainName up to but not including the first
    * comma, or the whole domainName if it has no comma.
    */
    private static final String getSimpleName(String domainName)
    {
        final String mn = "getSimpleName";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, domainName);
        }
    
        // For example, "ibm-eimdomainname=Sales,o=x" gives "ibm-eimdomainname=Sales", while a name
        // with no comma is returned whole.
        int commaPos = domainName.indexOf(',');
        if (commaPos != -1)
        {
            String retString = domainName.substring(0, commaPos);
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, retString);
            }
            return retString;
        }
        else
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, domainName);
            }
            return domainName;
        }
    }

    /*
    * Returns true if mci1 and mci2 represent equivalent settings.
    */
    static final boolean isConnectionInfoEqual(MergedConnectionInfo mci1,
            MergedConnectionInfo mci2)
    {
        final String mn = "isConnectionInfoEqual";    
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, new Object[] { mci1, mci2 });
        }
    
        // Two null infos count as equal, and a null first argument never equals a non-null second.
        // Otherwise the result is MergedConnectionInfo.equals.
        if (mci1 == null)
        {
            boolean retCode = (mci2 == null);
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, new Boolean(retCode));
            }
            return retCode;
        }
        else
        {
            boolean retCode = mci1.equals(mci2);
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, new Boolean(retCode));
            }
            return retCode;
        }
    }

    /**
     * Builds settings in layers: factory values first, then the Subject's principal name as user
     * name, then a PasswordCredential for this factory as LDAP uid and password, and last the
     * ConnectionSpecImpl values from the request info.
     */
    static final MergedConnectionInfo mergeConnectionInfo(
            ManagedConnectionFactory mcf, Subject subject,
            ConnectionRequestInfo cri, PrintWriter logWriter)
        throws ResourceException
    {
        final String mn = "mergeConnectionInfo";    
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, new Object[] { mcf, subject, cri,
                logWriter });
        }
    
        MergedConnectionInfo mci = new MergedConnectionInfo();
    
        // Start by copying values from mcf.
        if (mcf instanceof ManagedConnectionFactoryImpl)
        {
            // A factory of any other type contributes nothing, and the info starts from its
            // defaults.
            mci.setValuesFrom((ManagedConnectionFactoryImpl) mcf);
        }
    
        // A null Subject (application sign-on through ConnectionManagerImpl) contributes no user
        // name and no PasswordCredential; the factory and ConnectionSpecImpl values still merge.

        // Allow the subject's Principal to supersede userName, if any.
        String userName = getUserName(subject, logWriter);
        // A null result, whether from no Subject, no principal or a blank name, leaves the
        // factory's user name in place.
        if (userName != null)
        {
            mci.setUserName(userName);
        }
    
        // Allow the subject PrivateCredentials to define the LDAP
        // connection credentials.
        final Subject subjectFinal = subject;
        final ManagedConnectionFactory mcfFinal = mcf;
        // Reading private credentials runs inside doPrivileged, so the read is judged against this
        // code's permissions rather than the caller's.
        PasswordCredential pwCred = (PasswordCredential) AccessController
            .doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    Set credentials = (subjectFinal == null) ? null : subjectFinal
                        .getPrivateCredentials();
                    if ((credentials != null) && (!credentials.isEmpty()))
                    {
                        Iterator iter = credentials.iterator();
                        while (iter.hasNext())
                        {
                            Object credObj = iter.next();
                            if (credObj instanceof PasswordCredential)
                            {
                                PasswordCredential pc = (PasswordCredential) credObj;
                                // Only a credential tied to an equal factory is used. Credentials
                                // meant for other factories are skipped, and the first matching
                                // one in iteration order wins.
                                if (pc.getManagedConnectionFactory().equals(
                                    mcfFinal))
                                {
                                    if (logger.isLoggable(Level.FINER))
                                    {
                                        // These trace calls inside the action report under the
                                        // enclosing method's name, mergeConnectionInfo.
                                        logger.exiting(className, mn, pc);
                                    }
                                    return pc;
                                }
                            }
                        }
                    }      
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.exiting(className, mn, null);
                    }      
                    return null;
                }
            });
    
        if (pwCred != null)
        {
            mci.setLdapConnectionUid(pwCred.getUserName());
            // The credential's password char array is turned into a String for the merged info.
            mci.setLdapConnectionPwd(new String(pwCred.getPassword()));
        }
    
        // Request info that is not ConnectionRequestInfoImpl, or whose spec is not
        // ConnectionSpecImpl, adds nothing here.
        if (cri != null)
        {
            if (cri instanceof ConnectionRequestInfoImpl)
            {
                ConnectionSpec connSpec = ((ConnectionRequestInfoImpl) cri)
                    .getConnectionSpec();
                if (connSpec instanceof ConnectionSpecImpl)
                {
                    // This runs after the Subject-derived values are set, so anything it assigns
                    // takes their place.
                    mci.setValuesFrom((ConnectionSpecImpl) connSpec);
                }
            }
        }
    
        if (logWriter != null)
        {
            logTrace(
                logWriter,
                new StringBuffer(
                    "[IDTKN DIAGNOSTIC]  ManagedConnectionImpl.mergeConnectionInfo exiting with sourceUserName == |")
                    .append(mci.getUserName()).append("|").toString());
        }
    
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, mn, mci);
        }
    
        return mci;
    }

    /**
     * Returns a user name from the Subject or null. It returns null for a null Subject, when there
     * are no principals, when the chosen principal is null, or when its name is null or blank. A
     * non-blank name is trimmed and then passed through WASPrincipal.
     */
    static final String getUserName(Subject subject, PrintWriter logWriter)
    {
        final String mn = "getUserName";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, mn, new Object[] { subject, logWriter });
        }
    
        // A null Subject and a Subject with an empty principal set take the same early-return
        // path.
        Set principals = (subject == null) ? null : subject.getPrincipals();
        if ((principals == null) || (principals.size() == 0))
        {
            logger.log(Level.FINER, "Subject has no Principal.");
            if (logWriter != null)
            {
                logTrace(logWriter,
                                "[IDTKN DIAGNOSTIC] Subject has no Principal.");
            }
    
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, null);
            }
            return null;
        }
    
        // Extra principals are only logged; none is rejected or merged.
        if (principals.size() != 1)
        {
            // Only the first Principal on the Subject is used.
            logger.log(Level.FINER,
                new StringBuffer(
                    "Number of Principals on Subject: ").append(
                    principals.size()).toString());
            if (logWriter != null)
            {
                logTrace(
                                logWriter,
                                    new StringBuffer(
                                        "[IDTKN DIAGNOSTIC] Number of Principals on Subject: ")
                                        .append(principals.size()).toString());
            }
        }
    
        // The "first" principal is the first element in the set's iteration order, which for an
        // unordered Set is not fixed by the Subject.
        Principal principal = (Principal) principals.toArray()[0];
        if (principal == null)
        {
            logger.log(Level.FINER,
                "First Principal is null.");
            if (logWriter != null)
            {
                logTrace(logWriter,
                                "[IDTKN DIAGNOSTIC] First Principal is null.");
            }
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, null);
            }
            return null;
        }
    
        String userName = principal.getName();
        if (userName == null)
        {
            logger.log(Level.FINER,
                "Principal has null-valued userName.");
            if (logWriter != null)
            {
                logTrace(
                                logWriter,
                                "[IDTKN DIAGNOSTIC] Principal has null-valued userName.");
            }
        }
        else
        {
            // Trimming comes before the emptiness test, so a name made only of spaces counts as
            // blank and yields null.
            userName = userName.trim();
            if (userName.length() == 0)
            {
                logger
                    .log(
                        Level.FINER,
                        "Principal has zero-length userName.");
                if (logWriter != null)
                {
                    logTrace(
                                    logWriter,
                                    "[IDTKN DIAGNOSTIC] Principal has zero-length userName.");
                }
                userName = null;
            }
            else
            {
                // Non-blank userName: let WASPrincipal reduce it to the
                // plain user name.
                WASPrincipal wp = new WASPrincipal(userName);
                // The value returned is WASPrincipal's user name, not the raw principal name, so
                // the two can differ.
                userName = wp.getUserName();
            }
        }
    
        if (userName == null)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, "null");
            }
        }
        else
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, mn, userName);
            }
        }
    
        return userName;
    }
}
