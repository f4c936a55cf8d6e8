package com.ibm.jca.idtoken;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.cci.ConnectionSpec;

/**
 * The CCI connection specification for the EIM identity token resource
 * adapter.
 */
public final class ConnectionSpecImpl implements ConnectionSpec {

    static final long serialVersionUID = 1L;

    static final String className;
    private static final String rbName = null;
    private static final java.util.logging.Logger logger;
    private final static String copyright = "Copyright (C) 2004 Example Vendor and others.";
    /**
     * Both IDs stay null until set, because their setters reject null. So a null ID means it was
     * never assigned.
     */
    private String sourceApplicationID_;
    private String sourceInstanceID_;
    /**
     * The writer only receives mismatch traces; equals and hashCode ignore it.
     */
    private PrintWriter logWriter_;

    static {
        className = ConnectionSpecImpl.class.getName();
        logger = java.util.logging.Logger.getLogger(
                "com.ibm.jca.idtoken.ConnectionSpecImpl");
    }


    /**
     * Indicates whether some other object is "equal to" this one.
     * 
     * @param obj
     *                the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     *         argument; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        // IDs are compared as a pair: null matches only null, and other values use String.equals.
        // A null or foreign argument fails the cast and returns false.
        String methodName = "equals";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, obj);

        try {
            // We can condense this if-else to a couple of boolean
            // expressions but we have er on the side of readability.
            boolean mismatch = false;

            // Cast the object to the same type as this class equals is being
            // invoked.
            ConnectionSpecImpl other = (ConnectionSpecImpl)obj;

            // First the App ID test, allowing for null App IDs.
            if (null == sourceApplicationID_) { // The string is null... consider
                // other
                if (null != other.getSourceApplicationID())
                    mismatch = true;
            }
            else // This string is not null. Check to see if they're the same
            if (!(sourceApplicationID_.equals(other.getSourceApplicationID())))
                mismatch = true;

            // Now we test the results of the first check.
            if (mismatch) {
                // This FINER log message is built even when FINER is off.
                logger
                        .log(
                                Level.FINER,
                                "Mismatch: SourceApplicationID (" + sourceApplicationID_
                                        + " != " + other.getSourceApplicationID() + ")");
                if (logWriter_ != null)
                    logTrace("[IDTKN DIAGNOSTIC] Mismatch: SourceApplicationID ("
                            + sourceApplicationID_ + " != "
                            + other.getSourceApplicationID() + ")");
                if (logger.isLoggable(Level.FINER))
                    logger.exiting(className, methodName, new Boolean(false));
                return false; // No need going on. We have to match.
            }

            // Just like the app ID, the instance ID might be null. Same story.
            if (null == sourceInstanceID_) { // The string is null... consider
                // other
                if (null != other.getSourceInstanceID())
                    mismatch = true;
            }
            else
            // This string is not null. Check to see if they're the same
            if (!(sourceInstanceID_.equals(other.getSourceInstanceID())))
                mismatch = true;

            // Check it again...
            if (mismatch) {
                logger
                        .log(
                                Level.FINER,
                                "Mismatch: SourceInstanceID (" + sourceInstanceID_ + " != "
                                        + other.getSourceInstanceID() + ")");
                if (logWriter_ != null)
                    logTrace("[IDTKN DIAGNOSTIC] Mismatch: SourceInstanceID ("
                            + sourceInstanceID_ + " != "
                            + other.getSourceInstanceID() + ")");
                if (logger.isLoggable(Level.FINER))
                    logger.exiting(className, methodName, new Boolean(false));
                return false; // No need going on. We have to match.
            }

            // If we're here, we can be sure that we're good.
            if (logger.isLoggable(Level.FINER))
                logger.exiting(className, methodName, new Boolean(true));
            return true;
        }
        catch (Throwable x) {
            // If an exception was encountered (e.g. the object is not a
            // ConnectionSpecImpl), assume no match.
            if (logger.isLoggable(Level.FINER))
                logger.exiting(className, methodName, new Boolean(false));
            return false;
        }
    }

    /**
     * Returns a suitable hash code for this object.
     * 
     * @return a suitable hash code for this object.
     */
    public int hashCode() {
        String methodName = "hashCode";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName);

        // This sums the two string hashes, with null counted as 0, so equal IDs give equal hashes.
        // Swapped IDs, such as app "a" with instance "b" against app "b" with instance "a",
        // collide but stay unequal. Overflow wraps as int arithmetic does.
        int retCode = (sourceApplicationID_ == null ? 0 : sourceApplicationID_
                .hashCode())
                + (sourceInstanceID_ == null ? 0 : sourceInstanceID_.hashCode());

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, new Integer(retCode));

        return retCode;
    }

    PrintWriter getLogWriter() {
        return logWriter_;
    }

    /**
     * Package-private: only this package can turn on the mismatch traces in equals.
     */
    void setLogWriter(PrintWriter writer) {
        logWriter_ = writer;
    }

    /**
     * Emits log information to this ConnectionSpec instance's log print writer.
     * 
     * @param string
     *                The message string to be written to the print writer.
     */
    private synchronized void logTrace(String string) {
        // This is synchronized so concurrent traces do not interleave. It flushes after every
        // line.
        if (logWriter_ != null) {
            logWriter_.println(string);
            logWriter_.flush();
        }
    }

    /**
     * Obtains the name that identifies the application invoking this adapter.
     * 
     * @return the string representing the name for the application invoking
     *         the adapter.
     */
    public final String getSourceApplicationID() {
        String methodName = "getSourceApplicationID";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName);
        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, sourceApplicationID_);
        return sourceApplicationID_;

    }

    /**
     * Sets the source application ID. Surrounding whitespace is trimmed.
     * 
     * @param name
     *                the name of the source application
     */
    public final void setSourceApplicationID(String name) {
        String methodName = "setSourceApplicationID";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, name);
        if (name == null)
            throw new NullPointerException("name");

        // The application ID is trimmed on set, so " app " and "app" compare equal. The instance
        // ID is stored untrimmed, so whitespace counts there.
        sourceApplicationID_ = name.trim();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }

    /**
     * Returns the ID of the instance of this adapter using a particular client
     * application.
     * 
     * @return instanceID The return value is the ID of the instance of this
     *         adapter using the client's application.
     */
    public String getSourceInstanceID() {
        String methodName = "getSourceInstanceID";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName);
        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName, sourceInstanceID_);
        return sourceInstanceID_;
    }

    /**
     * Sets the ID that is to be used as the source instance ID.
     * 
     * @param instanceID
     *                The ID of the instance of the resource adapter using the
     *                client's application.
     */
    public void setSourceInstanceID(String instanceID) {
        String methodName = "setSourceInstanceID";
        if (logger.isLoggable(Level.FINER))
            logger.entering(className, methodName, instanceID);
        // Null is rejected so equals can only see a null instance ID if it was never set.
        if (instanceID == null)
            throw new NullPointerException("instanceID");
        sourceInstanceID_ = instanceID;
        if (logger.isLoggable(Level.FINER))
            logger.exiting(className, methodName);
    }


}
