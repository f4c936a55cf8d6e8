/*
 * Holds the merged settings for one identity-token connection. The fields are filled first from
 * the managed connection factory, then from a connection spec, and also one at a time through the
 * setters. setValuesFrom(ManagedConnectionFactoryImpl) copies only the factory values that are
 * present, so field defaults and earlier values survive otherwise.
 * setValuesFrom(ConnectionSpecImpl) attaches the spec and may replace the log writer. equals
 * compares two instances field by field in a fixed order and stops at the first difference, which
 * it reports to the logger and, when a writer is set, through logTrace. Each accessor traces entry
 * and exit at FINER, and the password accessors trace a fixed word instead of the value.
 */
package com.ibm.jca.idtoken;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Final and package-private, so only classes in this package create, fill and compare these
 * holders.
 */
final class MergedConnectionInfo
{
   private static final String copyright =
      "Copyright (C) 2004 Example Vendor and others.";
    
   static final long         serialVersionUID = 1L;
   
   /**
    * The spec given through setValuesFrom(ConnectionSpecImpl) or setConnectionSpec; equals
    * compares it with ConnectionSpecImpl.equals, and null matches only null.
    */
   private ConnectionSpecImpl    csi_;
   /**
    * Neither setValuesFrom overload touches this field, so only setUserName fills it, and it is
    * the first field that equals checks.
    */
   private String                userName_;
   private String                ldapHostName_;
   /**
    * Starts at the factory's default port and is replaced by a factory copy only when the factory
    * reports its port as explicitly set.
    */
   private int                   ldapHostPort_ = ManagedConnectionFactoryImpl.DEFAULT_LDAP_HOST_PORT;
   /**
    * Like userName_, this field and the password below are written only by their setters, never by
    * either setValuesFrom overload.
    */
   private String                ldapConnectionUid_; 
   private String                ldapConnectionPwd_; 
   private String                eimDomainName_;
   private String                parentDomain_;
   /**
    * Default of 20*60 = 1200 seconds, kept unless the factory reports its own timeout as set or
    * the setter replaces it.
    */
   private long                  keyTimeoutSeconds_ = 20*60;
   /**
    * Default kept unless the factory reports a key size as set; equals compares it as a plain int
    * together with the timeout and port.
    */
   private int                   keySize_ = 512;
   private String                sourceRegistryName_;
   /**
    * Unlike the other factory-fed fields, this one is overwritten on every factory copy, and it
    * decides whether the four store fields below are copied and compared.
    */
   private boolean               useSSL_;
   /**
    * The four store fields are copied from the factory only while useSSL_ is true; with SSL off
    * they keep whatever they held before, and equals ignores them.
    */
   private String                trustStoreName_;
   private String                trustStorePassword_;
   private String                keyStoreName_;
   private String                keyStorePassword_;

   /**
    * Destination of logTrace output. Of the two setValuesFrom calls, the later one that brings a
    * non-null writer wins, and while this is null the mismatch messages go only to the logger.
    */
   private PrintWriter            logWriter_;
   
   /** Name of this class */
   static final String            className   = MergedConnectionInfo.class.getName();
    
   /** Logger for class name */
   private static final Logger    logger      = Logger.getLogger("com.ibm.jca.idtoken.ManagedConnectionInfo");
    
   /** Resource bundle name */
   private static final String    rbName      = null;
    

   /**
    *  Set common values.
    */
   void setValuesFrom(ManagedConnectionFactoryImpl mcf)
   {
      // Each optional field is copied only when the factory holds a non-null string or flags the
      // number as set. On a fresh instance this keeps the defaults for anything the factory left
      // unset, and on a reused instance it keeps the earlier values.
      String methodName = "setValuesFrom";
      if (logger.isLoggable(Level.FINER)) {
          logger.entering(className, methodName, mcf);     
      }

      // Set values.
      if (mcf.getLdapHostName() != null) {
         ldapHostName_ = mcf.getLdapHostName();
      }
      // Primitives cannot be null, so the factory's isSet flags decide instead; for example, a
      // factory with no key size set leaves keySize_ at 512 rather than copying an unset value.
      if (mcf.isLdapHostPortSet()) {
         ldapHostPort_ = mcf.getLdapHostPort0();
      }
      if (mcf.getEimDomainName() != null) {
         eimDomainName_ = mcf.getEimDomainName();
      }
      if (mcf.getParentDomain() != null) {
         parentDomain_ = mcf.getParentDomain();
      }
      if (mcf.isKeyTimeoutSecondsSet()) {
         keyTimeoutSeconds_ = mcf.getKeyTimeoutSeconds0();
      }
      if (mcf.isKeySizeSet()) {
         keySize_ = mcf.getKeySize0();
      }
      if (mcf.getSourceRegistryName() != null) {
         sourceRegistryName_ = mcf.getSourceRegistryName();
      }
      // A non-null factory writer replaces any current one; a null factory writer leaves the
      // current writer in place.
      if (mcf.getLogWriter() != null) {
         logWriter_ = mcf.getLogWriter();
      }
      // Assigned with no presence check, so a factory with SSL off switches this off even if a
      // setter had switched it on.
      useSSL_ = mcf.isUseSSL0();
      // With SSL off the store names and passwords are not copied and keep their previous
      // contents, which does not affect equals because it skips them in that case.
      if (useSSL_) {
         if (mcf.getTrustStoreName() != null) {
            trustStoreName_ = mcf.getTrustStoreName();
         }

         if (mcf.getTrustStorePassword() != null) {
            trustStorePassword_ = mcf.getTrustStorePassword();
         }

         if (mcf.getKeyStoreName() != null) {
            keyStoreName_ = mcf.getKeyStoreName();
         }

         if (mcf.getKeyStorePassword() != null) {
            keyStorePassword_ = mcf.getKeyStorePassword();
         }
      }

      if (logger.isLoggable(Level.FINER)) {
          logger.exiting(className, methodName);     
      }
      return;
   }

   
   /**
    *  Set values from ConnectionSpec.
    */
   void setValuesFrom(ConnectionSpecImpl csi)
   {
      // csi_ is replaced outright. csi must be non-null, because its log writer is read at once.
      String methodName = "setValuesFrom";
      if (logger.isLoggable(Level.FINER)) {
          logger.entering(className, methodName, csi);     
      }
      
      csi_ = csi;
      // Only a non-null spec writer replaces the current one, so when this runs after the factory
      // copy, the spec's writer takes precedence if it has one.
      if (csi.getLogWriter() != null) {
         logWriter_ = csi.getLogWriter();
      }

      if (logger.isLoggable(Level.FINER)) {
          logger.exiting(className, methodName);     
      }
      return;
   }

   
   /**
    *  Determine if this object is the same as another object.
    */
    public boolean equals(Object obj)
    {
      String methodName = "equals";
      if (logger.isLoggable(Level.FINER)) {
          logger.entering(className, methodName, obj);
      }
      
      // rc starts false so that any Throwable caught below yields false. Examples are a
      // ClassCastException for an object of another type, or a NullPointerException when obj is
      // null.
      boolean rc = false;
      try {
         // Casting a null obj does not throw; the failure for null comes at the first
         // other.getUserName() call, and the catch turns it into false.
         MergedConnectionInfo other = (MergedConnectionInfo)obj;
         
         rc = true;
         // mismatch is set by the string checks and never reset. This works because each check
         // that sets it returns before the next check runs, so it is always false on entry to each
         // check.
         boolean mismatch = false;
         
         // userName
         if (userName_ == null)
         {
            // Two nulls match, and a null here against a value there is a mismatch; a value here
            // against null there fails String.equals below, which returns false for a null
            // argument.
            if (other.getUserName() != null) {
               mismatch = true;
            }
         }
         else if (!userName_.equals(other.getUserName()))
         {
            mismatch = true;
         }
         
         // On a mismatch the method logs both values at FINER, repeats them to the log writer when
         // one is set, traces its exit with false and returns at once, so later fields are neither
         // compared nor reported.
         if (mismatch) {
            rc = false;
            // logger.log drops the record by itself unless FINER is enabled, so no level check is
            // needed here, though the message string is still built each time.
            logger.log(Level.FINER, "Mismatch: UserName ("+userName_+" != "+other.getUserName()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: UserName ("+userName_+" != "+other.getUserName()+")");
            }
            
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // ldapHostName
         if (ldapHostName_ == null)
         {
            if (other.getLdapHostName() != null) {
               mismatch = true;
            }
         }
         else if (!ldapHostName_.equals(other.getLdapHostName()))
         {
            mismatch = true;
         }

         if (mismatch) {
            rc = false;
            logger.log(Level.FINER, "Mismatch: LdapHostName ("+ldapHostName_+" != "+other.getLdapHostName()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: LdapHostName ("+ldapHostName_+" != "+other.getLdapHostName()+")");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // other scalar values.
         if (keyTimeoutSeconds_ != other.getKeyTimeoutSeconds()
            || keySize_ != other.getKeySize()
            || ldapHostPort_ != other.getLdapHostPort())
         {
            // The three numbers are tested together and reported in one message. For example, a
            // timeout of 1200 against 600, with key size 512 and the same port on both sides, logs
            // both triples with only the first number differing.
            rc = false;
            logger.log(Level.FINER, "Mismatch: ("+keyTimeoutSeconds_+","+keySize_+","+ldapHostPort_+" != "+other.getKeyTimeoutSeconds()+","+other.getKeySize()+","+other.getLdapHostPort()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: ("+keyTimeoutSeconds_+","+keySize_+","+ldapHostPort_+" != "+other.getKeyTimeoutSeconds()+","+other.getKeySize()+","+other.getLdapHostPort()+")");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // sourceRegistryName
         if (sourceRegistryName_ == null)
         {
            if (other.getSourceRegistryName() != null) {
               mismatch = true;
            }
         }
         else if (!sourceRegistryName_.equals(other.getSourceRegistryName()))
         {
            mismatch = true;
         }
         if (mismatch) {
            rc = false;
            logger.log(Level.FINER, "Mismatch: SourceRegistryName ("+sourceRegistryName_+" != "+other.getSourceRegistryName()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: SourceRegistryName ("+sourceRegistryName_+" != "+other.getSourceRegistryName()+")");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // ldapConnectionUid
         if (ldapConnectionUid_ == null)
         {
            if (other.getLdapConnectionUid() != null) {
               mismatch = true;
            }
         }
         else if (!ldapConnectionUid_.equals(other.getLdapConnectionUid()))
         {
            mismatch = true;
         }
         if (mismatch) {
            rc = false;
            logger.log(Level.FINER, "Mismatch: LdapConnectionUid ("+ldapConnectionUid_+" != "+other.getLdapConnectionUid()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: LdapConnectionUid ("+ldapConnectionUid_+" != "+other.getLdapConnectionUid()+")");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // ldapConnectionPwd
         if (ldapConnectionPwd_ == null)
         {
            if (other.getLdapConnectionPwd() != null) {
               mismatch = true;
            }
         }
         else if (!ldapConnectionPwd_.equals(other.getLdapConnectionPwd()))
         {
            mismatch = true;
         }
         if (mismatch) {
            rc = false;
            // Password mismatches are reported with fixed text instead of the two values, so the
            // passwords reach neither the logger nor the log writer.
            logger.log(Level.FINER, "Mismatch: LdapConnectionPwd (ldapConnectionPwd != other.getLdapConnectionPwd())");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: LdapConnectionPwd (ldapConnectionPwd != other.getLdapConnectionPwd())");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // eimDomainName
         if (eimDomainName_ == null)
         {
            if (other.getEimDomainName() != null) {
               mismatch = true;
            }
         }
         else if (!eimDomainName_.equals(other.getEimDomainName()))
         {
            mismatch = true;
         }
         if (mismatch) {
            rc = false;
            logger.log(Level.FINER, "Mismatch: EimDomainName ("+eimDomainName_+" != "+other.getEimDomainName()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: EimDomainName ("+eimDomainName_+" != "+other.getEimDomainName()+")");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // parentDomain
         if (parentDomain_ == null)
         {
            if (other.getParentDomain() != null) {
               mismatch = true;
            }
         }
         else if (!parentDomain_.equals(other.getParentDomain()))
         {
            mismatch = true;
         }
         if (mismatch) {
            rc = false;
            logger.log(Level.FINER, "Mismatch: ParentDomain ("+parentDomain_+" != "+other.getParentDomain()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: ParentDomain ("+parentDomain_+" != "+other.getParentDomain()+")");
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // csi
         if (csi_ == null)
         {
            // Delegates to ConnectionSpecImpl.equals, and on a mismatch the spec's string form
            // goes into the message.
            if (other.getConnectionSpec() != null) {
               mismatch = true;
            }
         }
         else if (!csi_.equals(other.getConnectionSpec()))
         {
            mismatch = true;
         }
         if (mismatch) {
            rc = false;
            logger.log(Level.FINER, "Mismatch: ConnectionSpec ("+csi_+" != "+other.getConnectionSpec()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: ConnectionSpec ("+csi_+" != "+other.getConnectionSpec()+")");
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // Secure values.
         if (useSSL_ != other.isUseSSL())
         {
            // useSSL_ is compared before the store fields so that the block below runs only when
            // both sides agree; for example, false here and true on the other side returns false
            // at this point, whatever the store fields hold.
            rc = false;
            logger.log(Level.FINER, "Mismatch: UseSSL ("+useSSL_+" != "+other.isUseSSL()+")");
            if (logWriter_ != null) {
               logTrace("[IDTKN DIAGNOSTIC] Mismatch: UseSSL ("+useSSL_+" != "+other.isUseSSL()+")");
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(className, methodName, new Boolean(rc));
            }
            return rc;
         }

         // Store names and passwords count only when both sides use SSL; with SSL off, two
         // instances whose store settings differ still compare equal.
         if (useSSL_)
         {
            // trustStoreName
            if (trustStoreName_ == null)
            {
               if (other.getTrustStoreName() != null) {
                  mismatch = true;
               }
            }
            else if (!trustStoreName_.equals(other.getTrustStoreName()))
            {
               mismatch = true;
            }
            if (mismatch) {
               rc = false;
               logger.log(Level.FINER, "Mismatch: TrustStoreName ("+trustStoreName_+" != "+other.getTrustStoreName()+")");
               if (logWriter_ != null) {
                  logTrace("[IDTKN DIAGNOSTIC] Mismatch: TrustStoreName ("+trustStoreName_+" != "+other.getTrustStoreName()+")");
               }
               if (logger.isLoggable(Level.FINER)) {
                   logger.exiting(className, methodName, new Boolean(rc));
               }
               return rc;
            }

            // trustStorePassword
            if (trustStorePassword_ == null)
            {
               if (other.getTrustStorePassword() != null) {
                  mismatch = true;
               }
            }
            else if (!trustStorePassword_.equals(other.getTrustStorePassword()))
            {
               mismatch = true;
            }
            if (mismatch) {
               rc = false;
               // As with the LDAP password, fixed text replaces both values in the message to the
               // logger and the writer.
               logger.log(Level.FINER, "Mismatch: TrustStorePassword (trustStorePassword != other.getTrustStorePassword())");
               if (logWriter_ != null) {
                  logTrace("[IDTKN DIAGNOSTIC] Mismatch: TrustStorePassword (trustStorePassword_ != other.getTrustStorePassword())");
               }
               if (logger.isLoggable(Level.FINER)) {
                   logger.exiting(className, methodName, new Boolean(rc));
               }
               return rc;
            }

            // keyStoreName
            if (keyStoreName_ == null)
            {
               if (other.getKeyStoreName() != null) {
                  mismatch = true;
               }
            }
            else if (!keyStoreName_.equals(other.getKeyStoreName()))
            {
               mismatch = true;
            }
            if (mismatch) {
               rc = false;
               logger.log(Level.FINER, "Mismatch: KeyStoreName ("+keyStoreName_+" != "+other.getKeyStoreName()+")");
               if (logWriter_ != null) {
                  logTrace("[IDTKN DIAGNOSTIC] Mismatch: KeyStoreName ("+keyStoreName_+" != "+other.getKeyStoreName()+")");
               }
               if (logger.isLoggable(Level.FINER)) {
                   logger.exiting(className, methodName, new Boolean(rc));
               }
               return rc;
            }

            // keyStorePassword
            if (keyStorePassword_ == null)
            {
               if (other.getKeyStorePassword() != null) {
                  mismatch = true;
               }
            }
            else if (!keyStorePassword_.equals(other.getKeyStorePassword()))
            {
               mismatch = true;
            }
            if (mismatch) {
               rc = false;
               logger.log(Level.FINER, "Mismatch: KeyStorePassword (keyStorePassword != other.getKeyStorePassword())");
               if (logWriter_ != null) {
                  logTrace("[IDTKN DIAGNOSTIC] Mismatch: KeyStorePassword (keyStorePassword != other.getKeyStorePassword())");
               }
               if (logger.isLoggable(Level.FINER)) {
                   logger.exiting(className, methodName, new Boolean(rc));
               }
               return rc;
            }
         }


      } catch (Throwable e) {
         // Any exception from the cast, a null obj or a getter lands here and leaves rc false.
         // When every check passes no exception occurs, and rc keeps the true it was given at the
         // start of the try.
         rc = false;
      }


      // This exit trace covers both the all-match path and the caught-exception path; each early
      // return traces its own exit.
      if (logger.isLoggable(Level.FINER)) {
          logger.exiting(className, methodName, new Boolean(rc));
      }
      return rc;
   }

   
   /**
    *  Getter for userName
    */
   String getUserName()
   {
      // Each getter only traces and returns its field, with no default or copy, so an unset field
      // comes back as null.
      String methodName = "getUserName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, userName_);
      }
      return userName_;
   }

   /**
    *  Setter for userName
    */
   void setUserName(String name)
   {
      // Each setter stores the argument as given, null included, with no format or range check.
      String methodName = "setUserName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      userName_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for keyTimeoutSeconds
    */
   long getKeyTimeoutSeconds()
   {
      String methodName = "getKeyTimeoutSeconds";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         // The primitive is boxed only for the exit trace, and only when FINER is enabled.
         logger.exiting(className, methodName, new Long(keyTimeoutSeconds_));
      }
      return keyTimeoutSeconds_;
   }

   
   /**
    *  Setter for keyTimeoutSeconds
    */
   void setKeyTimeoutSeconds(long seconds)
   {
      String methodName = "setKeyTimeoutSeconds";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, new Long(seconds)); 
      }

      // Any long is stored, zero or negative included, replacing the 1200-second default, and
      // equals compares it exactly.
      keyTimeoutSeconds_ = seconds;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for keySize
    */
   int getKeySize()
   {
      String methodName = "getKeySize";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, new Integer(keySize_));
      }
      return keySize_;
   }

   
   /**
    *  Setter for keySize
    */
   void setKeySize(int size)
   {
      String methodName = "setKeySize";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, new Integer(size)); 
      }

      // No range check: whatever int is passed replaces the default of 512 and takes part in
      // equals.
      keySize_ = size;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for ldapHostName
    */
   String getLdapHostName()
   {
      String methodName = "getLdapHostName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, ldapHostName_);
      }
      return ldapHostName_;
   }


   /**
    *  Setter for ldapHostName
    */
   void setLdapHostName(String name)
   {
      String methodName = "setLdapHostName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // A value set here survives a later factory copy only if the factory's host name is null.
      ldapHostName_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for ldapHostPort
    */
   int getLdapHostPort()
   {
      String methodName = "getLdapHostPort";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, new Integer(ldapHostPort_));
      }
      return ldapHostPort_;
   }


   /**
    *  Setter for ldapHostPort
    */
   void setLdapHostPort(int portNumber)
   {
      String methodName = "setLdapHostPort";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, new Integer(portNumber)); 
      }

      // Any int is stored, with no port-range check, replacing either the factory default or a
      // copied factory port.
      ldapHostPort_ = portNumber;

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for sourceRegistryName
    */
   String getSourceRegistryName()
   {
      String methodName = "getSourceRegistryName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, sourceRegistryName_);
      }
      return sourceRegistryName_;
   }


   /**
    *  Setter for sourceRegistryName
    */
   void setSourceRegistryName(String name)
   {
      String methodName = "setSourceRegistryName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // A later factory copy overwrites this name only when the factory's own name is non-null.
      sourceRegistryName_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for ldapConnectionUid_
    */
   String getLdapConnectionUid()
   {
      String methodName = "getLdapConnectionUid";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, ldapConnectionUid_);
      }
      return ldapConnectionUid_;
   }


   /**
    *  Setter for ldapConnectionUid_
    */
   void setLdapConnectionUid(String name)
   {
      String methodName = "setLdapConnectionUid";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // Neither setValuesFrom overload writes this field, so this setter is its only source.
      ldapConnectionUid_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for ldapConnectionPwd_
    */
   String getLdapConnectionPwd()
   {
      String methodName = "getLdapConnectionPwd";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         // The exit trace records a fixed word, not the field, so this getter's tracing does not
         // expose the password.
         logger.exiting(className, methodName, "password");
      }
      return ldapConnectionPwd_;
   }


   /**
    *  Setter for ldapConnectionPwd_
    */
   void setLdapConnectionPwd(String password)
   {
      String methodName = "setLdapConnectionPwd";
      if (logger.isLoggable(Level.FINER)) {
         // The entry trace likewise records a fixed word instead of the argument.
         logger.entering(className, methodName, "password"); 
      }

      ldapConnectionPwd_ = password;

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }

   
   /**
    *  Getter for eimDomainName
    */
   String getEimDomainName()
   {
      String methodName = "getEimDomainName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, eimDomainName_);
      }
      return eimDomainName_;
   }


   /**
    *  Setter for eimDomainName
    */
   void setEimDomainName(String name)
   {
      String methodName = "setEimDomainName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // A later factory copy replaces this only if the factory's domain name is non-null;
      // otherwise the value set here stays.
      eimDomainName_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for parentDomain
    */
   String getParentDomain()
   {
      String methodName = "getParentDomain";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, parentDomain_);
      }
      return parentDomain_;
   }


   /**
    *  Setter for parentDomain
    */
   void setParentDomain(String name)
   {
      String methodName = "setParentDomain";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // As with the EIM domain name, a later factory copy replaces this only when the factory's
      // parent domain is non-null.
      parentDomain_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for connectionSpec
    */
   ConnectionSpecImpl getConnectionSpec()
   {
      String methodName = "getConnectionSpec";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         // The exit trace passes the spec object itself, so its string form appears in FINER
         // output.
         logger.exiting(className, methodName, csi_);
      }
      return csi_;
   }


   /**
    *  Setter for csi_
    */
   void setConnectionSpec(ConnectionSpecImpl csi)
   {
      String methodName = "setConnectionSpec";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, csi); 
      }

      // Unlike setValuesFrom(ConnectionSpecImpl), this stores csi_ without reading the spec's log
      // writer, so null is accepted and the log writer stays unchanged.
      csi_ = csi;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for useSSL
    */
   boolean isUseSSL()
   {
      String methodName = "isUseSSL";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, new Boolean(useSSL_));
      }
      return useSSL_;
   }


   /**
    *  Setter for useSSL_
    */
   void setUseSSL(boolean value)
   {
      String methodName = "setUseSSL";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, new Boolean(value)); 
      }

      // Setting false makes equals skip all four store fields. Setting true after a factory copy
      // with SSL off brings back whatever the store fields held before that copy, because the copy
      // left them untouched.
      useSSL_ = value;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for trustStoreName
    */
   String getTrustStoreName()
   {
      String methodName = "getTrustStoreName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, trustStoreName_);
      }
      return trustStoreName_;
   }


   /**
    *  Setter for trustStoreName
    */
   void setTrustStoreName(String name)
   {
      String methodName = "setTrustStoreName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // Stored even while useSSL_ is false, though equals then ignores it until SSL is switched
      // on.
      trustStoreName_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for trustStorePassword
    */
   String getTrustStorePassword()
   {
      String methodName = "getTrustStorePassword";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, "password");
      }
      return trustStorePassword_;
   }


   /**
    *  Setter for trustStorePassword
    */
   void setTrustStorePassword(String password)
   {
      String methodName = "setTrustStorePassword";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, "password"); 
      }

      // The entry trace shows a fixed word, and the value is stored as given, null included.
      trustStorePassword_ = password;

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for keyStoreName
    */
   String getKeyStoreName()
   {
      String methodName = "getKeyStoreName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, keyStoreName_);
      }
      return keyStoreName_;
   }


   /**
    *  Setter for keyStoreName
    */
   void setKeyStoreName(String name)
   {
      String methodName = "setKeyStoreName";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, name); 
      }

      // Like the trust store name, this is kept while SSL is off but counts in equals only when
      // both sides have useSSL_ true.
      keyStoreName_ = name;
      
      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    *  Getter for keyStorePassword
    */
   String getKeyStorePassword()
   {
      String methodName = "getKeyStorePassword";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName); 
      }

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName, "password");
      }
      return keyStorePassword_;
   }


   /**
    *  Setter for keyStorePassword
    */
   void setKeyStorePassword(String password)
   {
      String methodName = "setKeyStorePassword";
      if (logger.isLoggable(Level.FINER)) {
         logger.entering(className, methodName, "password"); 
      }

      // The entry trace shows a fixed word, and equals reports a mismatch here with fixed text
      // only.
      keyStorePassword_ = password;

      if (logger.isLoggable(Level.FINER)) {
         logger.exiting(className, methodName);
      }
      return;
   }


   /**
    * Method to trace a string to the jca log.
    */
   private synchronized void logTrace (String msg)
   {
      // Synchronized on this instance so that two calls on it cannot interleave their println and
      // flush. The writer is flushed after each line so the diagnostic shows at once, and the null
      // test repeats the callers' check.
      if (logWriter_ != null) {
         logWriter_.println(msg);
         logWriter_.flush();
      }
      return;
   }
}
