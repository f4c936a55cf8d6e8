package com.ibm.jca.idtoken;

import com.ibm.eim.token.IdentityToken;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.security.auth.Subject;

/**
 * This class serves as a connection handle to an EIS.  Using this class, the
 * Identity Token system API calls can be made.  It implements the CCI (Common
 * Client Interface) Connection interface and the IdentityTokenFactory interface.
 */
final class ConnectionImpl implements Connection, IdentityTokenFactory
{
   //======================================================================
   private static final String copyright = "Copyright (C) 2004 International Business Machines Corporation and others.";

   //======================================================================
   // The following numeric field identifies the serial version UID.
   static final long serialVersionUID = 1L;

   //======================================================================
   // The following fields contain references to the following classes.

   /**The managed connection*/
   private ManagedConnectionImpl mc_;

   /**The connection's metadata*/
   private ConnectionMetaDataImpl metaData_;

   //======================================================================
   // The following fields contain the connection's state.

   /**Indicates whether the connection is closed*/
   private boolean closed_;

   /**The connection's subject*/
   private javax.security.auth.Subject subject_;

   //======================================================================
   // The following fields are used for tracing.

   /**The name of this class*/
   static final String className = ConnectionImpl.class.getName();

   /**The Logger for this class*/
   private static final Logger logger = Logger.getLogger (className);

   /**The fully-qualified name of the main resource bundle*/
   private static final String rbName = null;

   //----------------------------------------------------------------------
   /**
   * Constructs an identity token connection instance.
   *
   * @param managedConnection the managed connection associated with this connection
   * @param subject the subject associated with this connection
   */
   ConnectionImpl(ManagedConnectionImpl managedConnection, Subject subject)
   {
      // A handle cannot exist without a managed connection. The subject may be null; in that case
      // only the no-argument generateIdentityToken fails.
      if (managedConnection == null) throw new NullPointerException();
      mc_ = managedConnection;
      // The metadata is bound to the current managed connection and is rebuilt in
      // associateConnection whenever mc_ changes.
      metaData_ = new ConnectionMetaDataImpl (mc_);
      subject_ = subject;
   }

   //----------------------------------------------------------------------
   /**
    * Closes the connection handle.
    *
    * @exception ResourceException an error occurred while closing the connect handle
    * @exception IllegalStateException the connection handle is already closed
    * @see #finalize()
   */
   public void close() throws ResourceException
   {
      final String methodName = "close";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      if (mc_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionImpl.close: mc_ = " + mc_.hashCode ());
      logger.log (java.util.logging.Level.FINER, "mc_ = " + mc_.hashCode ());
      // A fresh exception records the call stack of this close in the managed connection's trace,
      // showing which code path closed the handle.
      printStackTrace (new Exception ());
      // A second close throws javax.resource.spi.IllegalStateException, which is a
      // ResourceException. For that reason finalize swallows it when the handle was already closed
      // explicitly.
      if (closed_)
       {
         logTrace ("[IDTKN ERROR] Connection is already closed.");
         javax.resource.spi.IllegalStateException e = new javax.resource.spi.IllegalStateException ("Connection is already closed.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, e);
         throw e;
       }
      // The managed connection is told first, and closed_ is set only after that returns. If
      // mc_.close throws, the handle stays open and a later close or finalize tries again.
      mc_.close (this);
      closed_ = true;
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.exiting(className, methodName);
   }

   //----------------------------------------------------------------------
   /**
    * This finalizer closes the connection handle; an exception thrown by
    * close is swallowed.
    *
    * @exception Throwable any exception
    * @see #close()
    */
   protected void finalize() throws Throwable
   {
      final String methodName = "finalize";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      if (mc_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionImpl.finalize");
      try
       {
         // Any ResourceException from close, including the already-closed case, is logged at FINER
         // and dropped. Exceptions of other types still propagate out of finalize.
         close ();
       }
      catch (ResourceException e)
       {
         logger.log (Level.FINER, "Swallowing exception", e);
       }
      if (logger.isLoggable (Level.FINER)) logger.exiting(className, methodName);
   }

   //----------------------------------------------------------------------
   /**
    * Creates a CCI Interaction associated with this Connection instance.
    * This operation is unsupported.
    *
    * @exception ResourceException always
    */
   public Interaction createInteraction() throws ResourceException
   {
      final String methodName = "createInteraction";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      NotSupportedException nse = new NotSupportedException ("createInteraction");
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, nse);
      throw nse;
   }

   //----------------------------------------------------------------------
   /**
    * Returns a local transaction instance for this connection.  No local
    * transactions are supported.
    *
    * @exception ResourceException always
    */
   public LocalTransaction getLocalTransaction() throws ResourceException
   {
      final String methodName = "getLocalTransaction";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      NotSupportedException nse = new NotSupportedException ("getLocalTransaction");
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, nse);
      throw nse;
   }

   //----------------------------------------------------------------------
   /**
    * Returns the metadata for this connection.
    *
    * @return metadata for this connection
    * @exception ResourceException an error occurred while obtaining the metadata
    * @see ConnectionMetaDataImpl
    * @see javax.resource.cci.ConnectionMetaData
    */
   public ConnectionMetaData getMetaData() throws ResourceException
   {
      final String methodName = "getMetaData";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      if (mc_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionImpl.getMetaData");
      if (closed_)
       {
         javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException ("Connection is not open.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, ise);
         throw ise;
       }
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.exiting (className, methodName, metaData_);
      return metaData_;
   }

   //----------------------------------------------------------------------
   /**
    * Returns information about the ResultSet, defined by element types and ranges.
    * This operation is unsupported.
    *
    * @exception ResourceException always
    */
   public ResultSetInfo getResultSetInfo() throws ResourceException
   {
      final String methodName = "getResultSetInfo";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      NotSupportedException nse = new NotSupportedException ("getResultSetInfo");
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, nse);
      throw nse;
   }

   //----------------------------------------------------------------------
   /**
    * Returns a new instance of an IdentityToken.
    *
    * @return a new identity token
    * @exception ResourceException an error occurred while generating the token
    * @see com.ibm.eim.token.IdentityToken
    * @see #generateIdentityToken(String userID)
    * @see ManagedConnectionImpl#generateIdentityToken(String userID)
    */
   public IdentityToken generateIdentityToken() throws ResourceException
   {
      final String methodName = "generateIdentityToken";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      if (mc_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionImpl.generateIdentityToken");
      if (closed_)
       {
         javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException ("Connection is not open.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, ise);
         throw ise;
       }
      // Checks run in this order: closed state, then subject, then user name. Each failure has its
      // own exception and message.
      if (subject_ == null)
       {
         ResourceException re = new ResourceException ("Subject is null.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, re);
         throw re;
       }
      // The source user name comes from the subject through the managed connection class. A null
      // result means no user could be derived, and no token is requested.
      String username = ManagedConnectionImpl.getUserName (subject_, mc_.getLogWriter ());
      if (username == null)
       {
         ResourceException re = new ResourceException ("Unable to derive source username from Subject.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, re);
         throw re;
       }
      IdentityToken result = mc_.generateIdentityToken (username);
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.exiting (className, methodName, result);
      return result;
   }

   //----------------------------------------------------------------------
   /**
    * Returns a new instance of an identity token.
    *
    * @return a new identity token
    * @exception ResourceException an error occurred while generating the token
    * @see #generateIdentityToken()
    * @see com.ibm.eim.token.IdentityToken
    */
   public IdentityToken generateIdentityToken(String userID) throws ResourceException
   {
      final String methodName = "generateIdentityToken";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName, userID);
      if (mc_.logWriter_ != null)
         logTrace ("[IDTKN DIAGNOSTIC] ConnectionImpl.generateIdentityToken(" + userID + ")");
      // The null check runs before the closed check, so a null userID on a closed handle raises
      // NullPointerException, not IllegalStateException. Its message reads "userName".
      if (userID == null)
       {
         NullPointerException npe = new NullPointerException ("userName");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, npe);
         throw npe;
       }
      if (closed_)
       {
         javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException ("Connection is not open.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, ise);
         throw ise;
       }
      // Unlike the no-argument form, this form never consults the subject; the given userID goes
      // straight to the managed connection.
      IdentityToken result = mc_.generateIdentityToken (userID);
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.exiting (className, methodName, result);
      return result;
   }

   //----------------------------------------------------------------------
   /**
    * Gets the managed connection associated with this connection.
    */
   ManagedConnectionImpl getManagedConnection() throws ResourceException
   {
      final String methodName = "getManagedConnection";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName);
      // A closed handle does not hand out its managed connection; the caller gets
      // IllegalStateException.
      if (closed_)
       {
         javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException ("Connection is not open.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, ise);
         throw ise;
       }
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.exiting (className, methodName, mc_);
      return mc_;
   }

   //----------------------------------------------------------------------
   /**
    * Associates this connection instance with the passed-in managed connection.
    * The managed connection associated with this connection instance is
    * replaced with the passed-in one, unless the new connection is the same
    * as the one currently associated with this connection.
    */
   void associateConnection(ManagedConnectionImpl managedConnection) throws ResourceException
   {
      final String methodName = "associateConnection";
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.entering (className, methodName, managedConnection);
      // Null is refused before the closed check, and a closed handle can never be re-associated.
      if (managedConnection == null)
       {
         NullPointerException npe = new NullPointerException();
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, npe);
         throw npe;
       }
      if (closed_)
       {
         javax.resource.spi.IllegalStateException ise = new javax.resource.spi.IllegalStateException ("Connection is not open.");
         if (logger.isLoggable (java.util.logging.Level.FINER)) logger.throwing (className, methodName, ise);
         throw ise;
       }
      // The unlocked comparison skips the lock when the handle already points at this managed
      // connection. The repeated test inside the lock keeps two racing threads from both doing the
      // replacement.
      if (managedConnection != mc_)
       {
         synchronized (this)
         {
          if (managedConnection != mc_)
          {
           // mc_ and metaData_ change together under the lock, so the metadata is rebuilt for each
           // new managed connection.
           mc_ = managedConnection;
           metaData_ = new ConnectionMetaDataImpl (mc_);
          }
         }
       }
      if (logger.isLoggable (java.util.logging.Level.FINER)) logger.exiting(className, methodName);
   }

//----------------------------------------------------------------------
   /**
    * Logs a trace message to the log stream.
    *
    * @param message the message to be logged
    */
   private final synchronized void logTrace(String message)
   {
      // Trace goes through the current mc_, so after associateConnection it lands in the new
      // managed connection's log.
      mc_.logTrace (message);
   }

//----------------------------------------------------------------------
   /**
    * Prints a stack trace (a throwable) to the log writer.
    *
    * @param trace the trace to be printed
    */
   private final synchronized void printStackTrace(Throwable trace)
   {
      mc_.printStackTrace (trace);
   }
}
