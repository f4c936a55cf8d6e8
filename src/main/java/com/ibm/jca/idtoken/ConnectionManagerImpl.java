package com.ibm.jca.idtoken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The concrete implementation of {@link javax.resource.spi.ConnectionManager
 * javax.resource.spi.ConnectionManager} used by the resource adapter.
 * <P>
 * This implementation of ConnectionManager is based on sharing a connection
 * among multiple client requests (hence the name "shared") using this adapter.
 * <br>
 * The <CODE>ConnectionManagerImpl</CODE> maintains a private Hashtable mapping
 * ManagedConnection objects to Integer values. This integer value represents
 * the number of different client requests or users that "share" that specific
 * ManagedConnection instance through the connection objects "allocated" on its
 * behalf.
 * </P>
 */

final class ConnectionManagerImpl implements ConnectionManager,
        ConnectionEventListener {

    // This class provides the facility to "share" an instance of a
    // ManagedConnection among multiple requests.

    static final long                 serialVersionUID = 1L;
    /**
     * Set once in the static block to the runtime class name and passed to logger.entering/exiting
     * as the source class.
     */
    static final String               className;
    private static final String       rbName           = null;
    private static final java.util.logging.Logger logger;
    private final static String       copyright        = "Copyright (C) 2004 Example Vendor and others.";

    /**
     * Keyed by ManagedConnection through its equals/hashCode; each value counts the allocations
     * that got that connection back. It is transient, so readObject has to rebuild it.
     */
    private transient Hashtable       sharedConnections = new Hashtable(); // ManagedConnection
                                                                           // to
                                                                           // Integer

    private transient PrintWriter     logWriter_;

    static {
        className = ConnectionManagerImpl.class.getName();
        logger = java.util.logging.Logger
                .getLogger("com.ibm.jca.idtoken.ConnectionManagerImpl");
    }

    /**
     * Constructs a new ConnectionManagerImpl with the given PrintWriter.
     */
    public ConnectionManagerImpl(PrintWriter writer) {
        logWriter_ = writer;
        logger.log(Level.FINER, "ConnectionManagerImpl(" + writer + ")");
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl(" + writer + ")");
    }


    /**
     * Takes a MCF "associated" Connection, and returns it to the caller.
     * The Connection object is merely an extension of an underlying
     * ManagedConnection.
     * 
     * @param mcf The ManagedConnectionFactory that is being targeted to do the connection allocation.
     * @param cxRequestInfo The resource adapter specific data pertaining to the connection request.
     * @return The "allocated" Connection object.
     * @throws javax.resource.ResourceException An error occurred while allocating the connection object.
     */
    public Object allocateConnection(ManagedConnectionFactory mcf,
            ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        String methodName = "allocateConnection";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, new Object[] { mcf,
                    cxRequestInfo });
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.allocateConnection([factory:] "
                    + mcf + " ; [requestInfo:] " + cxRequestInfo + ")");

        // The factory gets this manager's writer only when both are non-null. A null writer here
        // never clears one the factory already has.
        if (logWriter_ != null && mcf != null) {
            mcf.setLogWriter(logWriter_);
        }

        ManagedConnection mc = null;
        Connection conn = null;

        if (logWriter_ != null)
            logger
                    .log(
                            Level.FINER,
                            "ConnectionManagerImpl.allocateConnection() is calling ManagedConnectionFactory.createManagedConnection() with a null Subject.");
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.allocateConnection() is calling ManagedConnectionFactory.createManagedConnection() with a null Subject.");
        // mcf must be non-null here; the check above guards only the writer hand-off. With a null
        // Subject the factory has only cxRequestInfo to choose or build the connection.
        mc = mcf.createManagedConnection(null, cxRequestInfo);
        // The handle is requested before the count is recorded, so a failure in getConnection
        // leaves the table unchanged.
        conn = (Connection) mc.getConnection(null, cxRequestInfo);

        // Sharing is counted only when the factory returns a connection equal to one already
        // tracked. For example, three calls returning the same connection leave a count of 3.
        if (sharedConnections.containsKey(mc)) {
            Integer lastCount = (Integer) sharedConnections.get(mc);
            sharedConnections.put(mc, new Integer(lastCount
                    .intValue() + 1));
        }
        else {
            // The listener is registered only the first time a connection is seen, so each event
            // reaches this manager once however many handles share it.
            mc.addConnectionEventListener(this);
            sharedConnections.put(mc, new Integer(1));
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, conn);
        return conn;
    }

    /**
     * The notification that a Connection associated with a ManagedConnection
     * has been closed. If only one request shared the ManagedConnection it is
     * removed from the shared connections and destroyed; otherwise its count drops by one.
     * @param event The event triggered by the closing of the connection handle.
     */
    public void connectionClosed(ConnectionEvent event) {
        String methodName = "connectionClosed";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, event);
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.connectionClosed(" + event + ")");

        // The event source must be a connection allocated through this manager. For an untracked
        // one, get returns null and intValue throws.
        ManagedConnection mc = (ManagedConnection) event.getSource();
        Integer lastCount = (Integer) sharedConnections.get(mc);

        if (lastCount.intValue() == 1) {
            sharedConnections.remove(mc);
            mc.removeConnectionEventListener(this);
        }
        else {
            // Other handles still share the connection, so it stays open for them.
            sharedConnections.put(mc, new Integer(lastCount.intValue() - 1));
            if (logger.isLoggable(Level.FINER))
                logger.exiting(className, methodName);
            return;
        }

        try {
            mc.destroy();
        }
        catch (ResourceException x) {
            // A failed destroy is only logged, so the listener callback returns normally to the
            // connection that raised the event.
            logger.log(Level.FINER, "ResourceException: " + x.getMessage(), x);
            logTrace("[IDTKN ERROR] ResourceException: " + x.getMessage());
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * The notification that a connection within the back-end registry
     * of this resource adapter has encountered an error.
     * The ManagedConnection is removed from the shared connections and destroyed.
     * @param event The event which notifies the Connection manager that an error has occurred.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        String methodName = "connectionErrorOccurred";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, event);
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.connectionErrorOccurred(" + event + ")");

        ManagedConnection mc = (ManagedConnection) event.getSource();

        // The entry is dropped whatever its count. Removing a key that is absent changes nothing.
        sharedConnections.remove(mc);

        try {
            mc.destroy();
        }
        catch (ResourceException x) {
            logger.log(Level.FINER, "ResourceException: " + x.getMessage(), x);
            logTrace("[IDTKN ERROR] ResourceException: " + x.getMessage());
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * The notification that a Connection has performed some EIS specific transaction commit logic.
     * @param event The event that is being used to trigger end-of-transaction semantics.
     */
    public void localTransactionCommitted(ConnectionEvent event) {
        // This callback only traces; no shared-connection state changes on transaction events.
        String methodName = "localTransactionCommitted";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, event);
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.localTransactionCommitted(" + event + ")");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * The notification that a Connection has performed some EIS specific transaction rollback logic.
     * @param event The event that is being used to trigger end-of-transaction semantics.
     */
    public void localTransactionRolledback(ConnectionEvent event) {
        String methodName = "localTransactionRolledback";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, event);
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.localTransactionRolledback(" + event + ")");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * The notification that a Connection has started some EIS specific transaction boundary logic.
     * @param event The event that is being used to trigger beginning-of-transaction semantics.
     */
    public void localTransactionStarted(ConnectionEvent event) {
        String methodName = "localTransactionStarted";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, event);
        if (logWriter_ != null)
            logTrace("[IDTKN DIAGNOSTIC] ConnectionManagerImpl.localTransactionStarted(" + event + ")");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * Handles what to do when the containing ConnectionManager is being
     * deserialized.
     */
    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        String methodName = "readObject";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, is);

        // This restores the non-transient fields. The log writer is transient and stays null until
        // setLogWriter is called. The transient table would otherwise be null, and
        // allocateConnection would fail on it.
        is.defaultReadObject();

        // The shared connections are transient; start with an empty
        // collection after deserialization.
        sharedConnections = new Hashtable();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * Gets the PrintWriter associated with the ConnectionManager instance
     * @return This instance's log print writer.
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return logWriter_;
    }

    /**
     * Associates a PrintWriter with this ConnectionManager instance.
     * @param writer The log print writer to be associated with this instance.
     */
    public void setLogWriter(PrintWriter writer) throws ResourceException {
        // A null writer turns off logTrace output and the writer hand-off in allocateConnection.
        logWriter_ = writer;
    }

    /**
     * Emits log information to this ConnectionManager instance's log print writer.
     * @param string The message string to be written to the print writer.
     */
    private synchronized void logTrace(String string) {
        // This is synchronized so concurrent messages do not interleave on the writer. It flushes
        // after each line so the trace shows up at once.
        if (logWriter_ != null) {
            logWriter_.println(string);
            logWriter_.flush();
        }
    }
}
