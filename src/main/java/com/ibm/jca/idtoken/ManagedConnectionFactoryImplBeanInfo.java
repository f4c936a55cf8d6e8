package com.ibm.jca.idtoken;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * java.beans finds this class by the <Class>BeanInfo naming convention for
 * ManagedConnectionFactoryImpl. It supplies twelve properties with short descriptions for tooling.
 */
public class ManagedConnectionFactoryImplBeanInfo extends SimpleBeanInfo
        implements BeanInfo {

    static Class cachedClass;

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // The array size must equal the number of descriptors filled below; a slot left
            // unfilled would be returned as null.
            PropertyDescriptor[] result = new PropertyDescriptor[12];

            // The target class is resolved by name once and cached in a static field. A missing
            // class raises NoClassDefFoundError, which the IntrospectionException handler does not
            // catch.
            Class theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }

            // This constructor requires bean accessors matching the name, here getLdapHostName or
            // isLdapHostName plus setLdapHostName. If either is missing it throws
            // IntrospectionException.
            PropertyDescriptor pd = new PropertyDescriptor("ldapHostName",
                    theClass);
            result[0] = addDescription(pd,
                    "Required. The fully qualified TCP/IP host name of the LDAP server hosting the EIM domain controller. For example: myLDAPServer.com");

            // cachedClass is set by now, so this block and each later copy normally skip the
            // forName lookup.
            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("ldapHostPort", theClass);
            result[1] = addDescription(pd,
                    "Optional. The port number of the LDAP server.");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("eimDomainName", theClass);
            result[2] = addDescription(pd,
                    "Required. The simple (undistinguished) name of the EIM domain this resource adapter is using. For example: Auth Tokens Domain");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("parentDomain", theClass);
            result[3] = addDescription(pd,
                    "Optional. The LDAP DN value for the parent domain of the EIM domain this resource adapter is using. For example: dc=myServer, dc=myCompany, dc=com");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("sourceRegistryName", theClass);
            result[4] = addDescription(pd,
                    "Required. The name of the EIM registry in which the authenticated username has a source mapping.");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("keyTimeoutSeconds", theClass);
            result[5] = addDescription(pd,
                    "Optional. The number of seconds that the identity token is valid for.");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("keySize", theClass);
            result[6] = addDescription(pd,
                    "Optional. The number of bits to be used for the identity token's key.");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            // For a boolean property the read method may be isUseSSL instead of getUseSSL.
            pd = new PropertyDescriptor("useSSL", theClass);
            result[7] = addDescription(pd,
                    "Optional. Indicates whether SSL is to be used when connecting to the LDAP server. Default is false.");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("trustStoreName", theClass);
            result[8] = addDescription(pd,
                    "Optional. The name of the trustStore file. (SSL property)");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("trustStorePassword", theClass);
            result[9] = addDescription(pd,
                    "Optional. The trustStore file password. (SSL property)");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("keyStoreName", theClass);
            result[10] = addDescription(pd,
                    "Optional. The name of the keyStore file. (SSL property)");

            theClass = cachedClass;
            if (theClass == null) {
                try {
                    theClass = Class.forName(
                            "com.ibm.jca.idtoken.ManagedConnectionFactoryImpl");
                } catch (ClassNotFoundException x) {
                    throw new NoClassDefFoundError(x.getMessage());
                }
                cachedClass = theClass;
            }
            pd = new PropertyDescriptor("keyStorePassword", theClass);
            result[11] = addDescription(pd,
                    "Optional. The keyStore file password. (SSL property)");

            // Descriptors are returned in array order, from index 0 to 11.
            return result;
        } catch (IntrospectionException ex) {
            // One bad descriptor discards all twelve. SimpleBeanInfo returns null here, which
            // makes the Introspector fall back to plain reflection without descriptions.
            return super.getPropertyDescriptors();
        }

    }

    private PropertyDescriptor addDescription(PropertyDescriptor pd,
            String desc) {
        // setShortDescription returns void, so this helper returns pd to allow each descriptor to
        // be described and stored in a single statement.
        pd.setShortDescription(desc);
        return pd;
    }
}
