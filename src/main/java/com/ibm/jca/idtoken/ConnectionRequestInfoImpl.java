package com.ibm.jca.idtoken;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * This class wraps connection specification instances.
 * Its hashcode and equality comparisons are those of the wrapped
 * ConnectionSpec passed to the resource adapter.
 * <P>
 * <strong>NOTE:</strong> This implementation of ConnectionRequestInfo does not
 * copy the ConnectionSpec; it keeps a reference to it. The reference is set at
 * construction and not changed afterwards.
 * </P>
 */

public final class ConnectionRequestInfoImpl implements ConnectionRequestInfo {

    static final long             serialVersionUID = 1L;

    // The reference to the connection spec, set at construction.
    private ConnectionSpec        connSpec_        = null;

    static final String           className;
    private static final String   rbName           = null;
    private static final java.util.logging.Logger logger;
    private final static String   copyright        = "Copyright (C) 2004 Example Vendor and others.";



    static {
        className = ConnectionRequestInfoImpl.class.getName();
        logger = java.util.logging.Logger
                .getLogger("com.ibm.jca.idtoken.ConnectionRequestInfoImpl");
    }

    /**
     * Constructs a new connection request information object with the given
     * ConnectionSpec implementation.
     * 
     * @param conSpec
     *            the input ConnectionSpec from the JCA connector
     */
    public ConnectionRequestInfoImpl(ConnectionSpec conSpec) {
        // Rejecting null here keeps connSpec_ non-null for the life of the instance, since nothing
        // else assigns it.
        if (conSpec == null)
            throw new NullPointerException();

        connSpec_ = conSpec;
    }


    /**
     * Determines if another instance of the ConnectionRequestInfo class is
     * "equivalent to" this instance.
     * 
     * This is the equivalent of ConnectionSpec equality.
     * 
     * @param obj
     *            object instance that is to be tested for equality.
     * @return true if and only if the input argument is also of type
     *         ConnectionRequestInfoImpl and if and only if its stored object
     *         reference to a ConnectionSpec object is equivalent to this
     *         instance's ConnectionSpec reference.
     */
    public boolean equals(Object obj) {
        String methodName = "equals";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, obj);

        boolean retCode = false;

        // A null or non-ConnectionRequestInfoImpl argument throws on the cast and yields false.
        // Two wrappers are equal when their specs are equal, even if the spec objects are
        // distinct.
        try {
            // Get the other object's ConnectionSpec object
            ConnectionSpec temp = ((ConnectionRequestInfoImpl) obj).getConnectionSpec();

            // Return based on the object's equals result
            retCode = connSpec_.equals(temp);
        }
        catch (Throwable x) {
            retCode = false;
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, new Boolean(retCode));

        return retCode;
    }

    /**
     * Returns the hashcode for this ConnectionRequestInfo object.
     * 
     * Straight forward enough, it is the hashcode of the wrapped ConnectionSpec
     * object.
     * 
     * @return the integer representation of this object's hashcode.
     */
    public int hashCode() {
        // This mirrors the spec's hash so it stays consistent with equals. The spec is held by
        // reference, so changing its fields while this object is a hash key changes its hash.
        String methodName = "hashCode";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName);

        int retCode = -1;
        if (connSpec_ != null)
            retCode = connSpec_.hashCode();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, new Integer(retCode));

        return retCode;
    }

    /**
     * Returns this instances ConnectionSpec reference.
     * 
     * @return The reference to the instances stored ConnectionSpec variable.
     */
    ConnectionSpec getConnectionSpec() {
        // This returns the held reference itself, not a copy.
        String methodName = "getConnectionSpec";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName);

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, connSpec_);

        return connSpec_;
    }


}
