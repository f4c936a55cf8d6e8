package com.ibm.jca.idtoken;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * This class serves as the connection factory for the Identity Token resource adapter.
 * It implements ConnectionFactory, InstanceIdGenerator, and Referenceable.
 */
public final class ConnectionFactoryImpl
implements ConnectionFactory,
           InstanceIdGenerator,
           Serializable,
           Referenceable,
           TransparentConnectionFactory
{
   //======================================================================
   private static final String copyright = "Copyright (C) 2004 International Business Machines Corporation and others.";

   //======================================================================
   // The following numeric field identifies the serial version UID.
   static final long serialVersionUID = 1L;

   //======================================================================
   // The following fields contain references to the following classes.

   /**The managed connection factory*/
   private ManagedConnectionFactoryImpl mcf_;

   /**The connection manager*/
   private ConnectionManager cm_;

   /**The reference for this connection factory*/
   private Reference reference_;

   /**The resource adapter metadata*/
   private ResourceAdapterMetaDataImpl metaData_;

   //======================================================================
   // The following fields are used for tracing.

   /**The fully-qualified name of this class*/
   static final String className = ConnectionFactoryImpl.class.getName();

   /**The Logger for this class*/
   private static final Logger logger = Logger.getLogger(className);

   /**The fully-qualified name of the main resource bundle*/
   private static final String rbName = null;

   //----------------------------------------------------------------------
   /**
    * Constructs an Identity Token connection factory.  This constructor is different
    * from the other constructor; this one is created by the managed connection factory
    * while the other one is created by the connection manager.
    *
    * @param factory the managed connection factory used to create managed connections
    * @param connectionManager the connection manager used by ConnectionFactoryImpl for security and pooling
    */
   ConnectionFactoryImpl(ManagedConnectionFactory factory, ConnectionManager connectionManager)
   {
      // Both arguments are required. A null one fails here with a NullPointerException naming the
      // parameter, before any field is set.
      if (factory == null) throw new NullPointerException("factory");
      if (connectionManager == null) throw new NullPointerException("connectionManager");
      // Only ManagedConnectionFactoryImpl is accepted; any other factory type fails this cast with
      // ClassCastException. The concrete type is needed because logWriter_, logTrace and
      // generateInstanceID are used on it throughout this class.
      mcf_ = (ManagedConnectionFactoryImpl) factory;
      cm_ = connectionManager;
      logger.log (Level.FINER, "Constructing ConnectionFactoryImpl with cm = " + (connectionManager == null ? "null" : Integer.toString (connectionManager.hashCode ())) + ", mcf = " + factory.hashCode ());
      // Trace goes to two sinks: the java.util.logging logger always, and the managed connection
      // factory's log writer only while one is set.
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] Constructing ConnectionFactoryImpl with cm = " + (connectionManager == null ? "null" : Integer.toString (connectionManager.hashCode ())) + ", mcf = " + factory.hashCode ());
      // The metadata is built once per factory from the managed connection factory, and
      // getMetaData returns this same instance on every call.
      metaData_ = new ResourceAdapterMetaDataImpl (mcf_);
   }

   //----------------------------------------------------------------------
   /**
    * Constructs an Identity Token connection factory.  This constructor is different
    * from the other constructor; this one is created by the
    * managed connection factory, while the other one is created by the connection manager.
    *
    * @param factory  the managed connection factory used to create managed connections
    */
   ConnectionFactoryImpl(ManagedConnectionFactory factory)
   {
      // No connection manager is passed in here. One is created from the managed connection
      // factory's log writer, so getConnection still has a manager to call.
      if (factory == null) throw new NullPointerException();
      mcf_ = (ManagedConnectionFactoryImpl) factory;
      cm_ = new ConnectionManagerImpl (mcf_.getLogWriter ());
      logger.log (Level.FINER, "Constructing ConnectionFactoryImpl with mcf = " + factory.hashCode ());
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] Constructing ConnectionFactoryImpl with mcf = " + factory.hashCode ());
      metaData_ = new ResourceAdapterMetaDataImpl (mcf_);
   }

   //----------------------------------------------------------------------
   /**
    * Returns a connection handle.  Does not specify any properties.
    *
    * @return connection handle
    * @exception ResourceException an error occurred while obtaining the connection
    * @see #getConnection(ConnectionSpec)
    * @see ConnectionImpl
    */
   public Connection getConnection() throws ResourceException
   {
      final String methodName = "getConnection";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.getConnection() with mcf = " + mcf_);
      // Delegates with a null spec, so no ConnectionRequestInfo reaches the connection manager.
      Connection result = getConnection (null);
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName, result);
      return result;
   }

   //----------------------------------------------------------------------
   /**
    * Returns a connection handle.  If properties is null, no connection
    * request info is passed to the connection manager.
    *
    * @param properties Properties to be associated with the connection.
    * @return connection handle
    * @exception ResourceException an error occurred while obtaining the connection
    * @see ConnectionImpl
    */
   public Connection getConnection(ConnectionSpec properties) throws ResourceException
   {
      final String methodName = "getConnection";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName, properties);
      logger.log (Level.FINER, "mcf = " + mcf_);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.getConnection(" + properties + ") with " + "mcf = " + mcf_);
      Connection result = null;
      ConnectionRequestInfo crInfo = null;
      // A ConnectionRequestInfoImpl wraps the spec only when one is given; a null spec stays null
      // for allocateConnection.
      if (properties != null)
       {
         logger.log (Level.FINER, "properties is non-null");
         crInfo = new ConnectionRequestInfoImpl (properties);
       }
      // The connection manager decides pooling and security. The object it returns is cast to a
      // CCI Connection, so a manager returning another type fails here with ClassCastException.
      result = (Connection) cm_.allocateConnection (mcf_, crInfo);
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName, result);
      return result;
   }

   //----------------------------------------------------------------------
   /**
    * Returns a managed connection factory.
    *
    * @return the managed connection factory used to create managed connections
    * @see ConnectionFactoryImpl#ConnectionFactoryImpl(ManagedConnectionFactory, ConnectionManager)
    */
   public ManagedConnectionFactory getManagedConnectionFactory()
   {
      final String methodName = "getManagedConnectionFactory";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.getManagedConnectionFactory");
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName, mcf_);
      return mcf_;
   }

   //----------------------------------------------------------------------
   /**
    * Returns information about the resource adapter.
    *
    * @return resource adapter metadata
    * @exception ResourceException an error occurred while obtaining the metadata
    * @see ResourceAdapterMetaDataImpl
    */
   public ResourceAdapterMetaData getMetaData() throws ResourceException
   {
      final String methodName = "getMetaData";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.getMetaData");
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName, metaData_);
      return metaData_;
   }

   //----------------------------------------------------------------------
   /**
    * Returns an EIS specific RecordFactory.  Not supported.
    *
    * @exception ResourceException always
    * @see NotSupportedException
    */
   public RecordFactory getRecordFactory() throws ResourceException
   {
      final String methodName = "getRecordFactory";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName);
      // Always thrown, so callers never obtain a RecordFactory from this factory.
      NotSupportedException nse = new NotSupportedException ("getRecordFactory");
      if (logger.isLoggable (Level.FINER)) logger.throwing (className, methodName, nse);
      throw nse;
   }

   //----------------------------------------------------------------------
   /**
    * Forwards instance id generation to the managed connection factory.
    *
    * @return the instance id
    * @see InstanceIdGenerator#generateInstanceID()
    */
   public String generateInstanceID()
   {
      final String methodName = "generateInstanceID";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.generateInstanceID");
      // No id is made here; the result is exactly what the managed connection factory returns.
      String result = mcf_.generateInstanceID();
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName, result);
      return result;
   }

   //----------------------------------------------------------------------
   /**
    * Sets the reference associated with this connection factory.
    *
    * @param reference  the reference to be associated with this connection factory
    * @see Referenceable#setReference(Reference)
    */
   public void setReference(Reference reference)
   {
      final String methodName = "setReference";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName, reference);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.setReference(" + reference + ")");
      // Null is refused, so a reference, once set, stays non-null. getReference still returns null
      // until setReference is first called.
      if (reference == null)
       {
         NullPointerException npe = new NullPointerException();
         if (logger.isLoggable (Level.FINER)) logger.throwing (className, methodName, npe);
         throw npe;
       }
      reference_ = reference;
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName);
   }

   //----------------------------------------------------------------------
   /**
    * Gets the reference associated with this connection factory.
    *
    * @return the connection factory's reference
    * @see Referenceable#getReference()
    */
   public Reference getReference()
   {
      final String methodName = "getReference";
      if (logger.isLoggable (Level.FINER)) logger.entering (className, methodName);
      if (mcf_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionFactoryImpl.getReference");
      if (logger.isLoggable (Level.FINER)) logger.exiting (className, methodName, reference_);
      return reference_;
   }

//----------------------------------------------------------------------
   /**
    * Logs a trace message to the log stream.
    *
    * @param message the message to be logged
    */
   private synchronized void logTrace(String message)
   {
      // Synchronized on this factory, so trace lines from threads sharing this factory are written
      // one at a time. Other factories that share the same managed connection factory are not held
      // back by this lock.
      mcf_.logTrace (message);
   }
}
