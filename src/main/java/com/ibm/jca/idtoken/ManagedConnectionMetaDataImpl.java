package com.ibm.jca.idtoken;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
This class implements the {@link javax.resource.spi.ManagedConnectionMetaData}
interface. It provides general information about the domain to which a
managed connection is connected.
*/
final class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData
{
    private static final String copyright =
    "Copyright (C) 2004 Example Vendor and "
    + "others.";

    /** The version for serializable classes */
    static final long serialVersionUID = 1L;

    /** The connection associated with this object */
    private ManagedConnectionImpl mc_;

    
    //-----------------------------------------------------------------------
    // Implementation of methods from javax.resource.spi.ManagedConnectionMetaData
    // interface
    //-----------------------------------------------------------------------

    /**
    Returns the product name of the underlying EIS instance connected
    through the ManagedConnection.
    @return Product name of the EIS instance.
    @throws javax.resource.ResourceException Thrown if the EIS instance
       has become invalid.
    */
    public String getEISProductName() throws ResourceException
    {
        // A fixed value describing this connector, not queried from any server.
        return "Identity Token Connector";
        
    } // end getEISProductName()


    /**
    Returns the product version of the underlying EIS instance connected
    through the ManagedConnection.
    @return Product version of the EIS instance.
    @throws javax.resource.ResourceException Thrown if the EIS instance
       has become invalid.
    */
    public String getEISProductVersion() throws ResourceException
    {
        // Reports this connector's own version, independent of the LDAP server behind the EIM
        // domain.
        return "1.0";
        
    } // end getEISProductVersion()


    /**
    Returns the maximum number of active concurrent connections that an
    EIS instance can support across client processes. A return value of
    0 (zero) indicates that there is no maximum limit or that the limit
    is unknown.
    @return Maximum number of active concurrent connections supported
       by the EIS instance.
    @throws javax.resource.ResourceException Thrown if the EIS instance
       has become invalid.
    */
    public int getMaxConnections() throws ResourceException
    {
        // "A return value of 0 indicates that there is no maximum limit
        //  or that the limit is unknown."
        return 0;
        
    } // end getMaxConnections()


    /**
    Returns the name of the user associated with the Connection object
    whose managed connection is carrying this meta data.
    @return String containing the name of the user.
    @throws javax.resource.spi.IllegalStateException Thrown when the
       Connection object whose managed connection is being targeted
       for retrieval of the meta data is not open.
    @throws javax.resource.ResourceException Thrown if the EIS instance
       has become invalid.
    */
    public String getUserName() throws ResourceException
    {
        // As per the javax.resource.ManagedConnectionMetaData.getUserName()
        // docs, if the ManagedConnection is destroyed, throw an
        // exception.
        if ( mc_.isDestroyed() ) {

            // Checked before reading the user name, so a destroyed connection reports "not open"
            // rather than returning its last user. The name returned otherwise may be null when no
            // user name was merged in.
            logTrace( "[IDTKN ERROR] ManagedConnection has been destroyed." );
            throw new javax.resource.spi.IllegalStateException(
                "Connection is not open." );

        } // end if
        
        // Return the user name associated with the managed connection
        // for this meta data object.
        return mc_.getUserName();
        
    } // end getUserName()





    //-----------------------------------------------------------------------
    // Other methods...
    //-----------------------------------------------------------------------

    /**
    Logs a trace message to the log writer. If the log writer is null, this
    method has no effect.
    @param traceMessage The trace message to log.
    */
    private final void logTrace( String traceMessage )
    {
        // Writes to the managed connection's current writer and takes that object's lock. Nothing
        // is written when that writer is null.
        mc_.logTrace( traceMessage );
        
        // Return.
        return;
        
    } // end logTrace()

    

    
    
    /***** Constructors *****/
    
    /**
    * Package constructor.
    * @param mc The ManagedConnectionImpl to associate with this object.
    * @throws NullPointerException If mc is null.
    */
    ManagedConnectionMetaDataImpl(ManagedConnectionImpl mc)
    {
        // If the specified ManagedConnectionImpl is null, throw an
	// exception.
        if ( mc == null )
	    throw new NullPointerException("connection");
        
        // Initialize instance variables.
        mc_ = mc;
        
    } // end ManagedConnectionMetaDataImpl()

    
} // End of class ManagedConnectionMetaDataImpl
