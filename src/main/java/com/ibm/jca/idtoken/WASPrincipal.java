package com.ibm.jca.idtoken;

import com.ibm.websphere.security.UserRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

// Provides the capability to separate a WAS realm name from the
// user name in a principal
final class WASPrincipal {

	private String principalName_ = null; // WAS principal
	private String userName_ = null; // WAS user
	private String realmName_ = null; // WAS realm

	static final String className = WASPrincipal.class.getName();
	private static final Logger logger =
	Logger.getLogger( className );
	/**
	 * Runs once when the class loads, so every instance shares one lookup result; it must stay
	 * declared after logger, which getWASRealmName uses.
	 */
	private static final String WASRealmName_ = getWASRealmName();


	// Constructor
	WASPrincipal( String principalName ) 
	{

		// A null principal leaves all three fields null.
		if ( principalName != null ) 
		{
			principalName_ = principalName;

			// Without a WAS realm name, the whole principal name is the user name
			if ( WASRealmName_ != null ) 
			{
				if ( principalName_.startsWith( WASRealmName_ + "/" ) ) 
				{
					realmName_ = WASRealmName_;
					// Strip off the realm name
					int index = principalName_.indexOf("/");
					// A principal that is exactly the realm plus "/" leaves the user name null;
					// for "realmA/bob" the realm is "realmA" and the user is "bob".
					if ( (index + 1) < principalName_.length() ) 
					{
						userName_ = principalName_.substring( index + 1 );
					}
				} 
				else 
				{
					// A name without the realm prefix is taken whole as the user name, and the
					// realm stays null.
					userName_ = principalName_;

				}
			}
			else
			{
				userName_ = principalName_;
			}
		} 

	}// end constructor

	// Returns the realm name
	public String getRealmName() 
	{
		final String methodName = "getRealmName";
		if ( logger.isLoggable(Level.FINER) ) 
		{
			logger.entering( className, methodName);
		}
		if ( logger.isLoggable(Level.FINER) ) 
		{
			logger.exiting( className, methodName, realmName_ );
		}
		return realmName_;
	}

	// Returns the user name
	public String getUserName() 
	{
		final String methodName = "getUserName";
		if ( logger.isLoggable(Level.FINER) ) 
		{
			logger.entering( className, methodName);
		}
		if ( logger.isLoggable(Level.FINER) ) 
		{
			logger.exiting( className, methodName, userName_ );
		}

		return userName_;
	}

	// Returns the WAS realm name. If one isn't found, null is returned
	private static String getWASRealmName() 
	{
		final String methodName = "getWASREalmName";
		if (logger.isLoggable( Level.FINER )) 
		{
			logger.entering( className, methodName );
		}
		Context ic  = null;
		UserRegistry userReg = null;
		Object objref = null;
		// Any failing step is logged only at FINER and skips the later steps, so the caller gets
		// null.
		String result = null;

		// Get initial naming context
		try 
		{
			ic = new InitialContext();
		} 
		catch ( NamingException nex ) 
		{
			logger.log(Level.FINER,
					  "WASPRincipal.getWASREalmName(): Failed to get "
							   + "initial Naming Context",
					     nex );
		}

		if ( ic != null ) 
		{
			// Get user registry
			try 
			{
				objref = ic.lookup( "UserRegistry" );
				userReg = (UserRegistry)PortableRemoteObject.narrow( objref, 
						UserRegistry.class );
			} 
			catch ( Exception nex ) 
			{
				logger.log(Level.FINER,
						   "WASPRincipal.getWASREalmName(): Failed to find "
						   + "user registry in name space",
						     nex );

			}
		}

		if ( userReg != null ) 
		{
			// Return realm name from user registry
			try 
			{
				result = userReg.getRealm();
			} 
			catch ( Exception nex ) 
			{
				logger.log(Level.FINER,
						   "WASPRincipal.getWASREalmName(): Failed to get registry " 
						   + "name",
						     nex );
			}
		}

		// The naming context is needed only for the lookup; closing it releases its resources.
		if ( ic != null ) 
		{
			try 
			{
				ic.close();
			} 
			catch ( NamingException nex ) 
			{
				// A failed close leaves the realm name found above as it is.
			}
		}

		if ( logger.isLoggable( Level.FINER ) ) 
		{
			logger.exiting( className, methodName, result );
		}
		return result;
	}

}  // end class WASPrincipal
