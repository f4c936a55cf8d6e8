/*
 * Reports fixed connector product details and the user name of the backing managed connection,
 * which is only read while that connection has not been destroyed.
 */
package com.ibm.jca.idtoken;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

final class ConnectionMetaDataImpl
implements ConnectionMetaData
{

    private static final String copyright =
        "Copyright (C) 2004 Sample Vendor Ltd. and others.";

    static final long serialVersionUID = 1L;

    private ManagedConnectionImpl mc_;

    ConnectionMetaDataImpl(ManagedConnectionImpl mc) {
        super();

        // Rejecting null here lets the other methods dereference mc_ without further checks.
        if (mc == null) throw new NullPointerException();
        mc_ = mc;
    }

    public String getEISProductName() throws ResourceException {
        return "Identity Token Connector"; 
    }

    public String getEISProductVersion() throws ResourceException {
        return "1.0";
    }

    public String getUserName() throws ResourceException {
        // A destroyed connection is traced and reported as a resource illegal-state error rather
        // than queried for its user name.
        if (mc_.isDestroyed()) {
            logTrace("[IDTKN ERROR] ConnectionMetaDataImpl.getUserName(): ManagedConnection has been destroyed.");
            throw new javax.resource.spi.IllegalStateException("Connection is not open.");
        }

        return mc_.getUserName();
    }

    /**
     * Trace output goes through the owning managed connection.
     */
    private synchronized void logTrace(String message) {
        mc_.logTrace(message);
    }
}
