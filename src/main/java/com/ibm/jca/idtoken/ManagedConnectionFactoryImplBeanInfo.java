/*
 * Tells JavaBeans tools which configuration properties ManagedConnectionFactoryImpl exposes, each
 * with a short human-readable description. getPropertyDescriptors builds twelve descriptors in a
 * fixed order, and addDescription attaches the text to each one. If any single property cannot be
 * introspected, the default result from SimpleBeanInfo is returned in place of the whole list.
 */
package com.ibm.jca.idtoken;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ManagedConnectionFactoryImplBeanInfo extends SimpleBeanInfo
        implements BeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // The array size must equal the number of descriptors filled below: a larger size
            // leaves null slots, and a smaller one throws ArrayIndexOutOfBoundsException.
            PropertyDescriptor[] result = new PropertyDescriptor[12];

            // This constructor looks up accessors from the capitalized name, so "ldapHostName"
            // needs getLdapHostName (or isLdapHostName for a boolean) and setLdapHostName; if
            // either is missing, IntrospectionException is thrown.
            PropertyDescriptor pd = new PropertyDescriptor("ldapHostName",
                    ManagedConnectionFactoryImpl.class);
            result[0] = addDescription(pd,
                    "Required. The fully qualified TCP/IP host name of the LDAP server hosting the EIM domain controller. For example: myLDAPServer.com");

            pd = new PropertyDescriptor("ldapHostPort", ManagedConnectionFactoryImpl.class);
            result[1] = addDescription(pd,
                    "Optional. The port number of the LDAP server.");

            pd = new PropertyDescriptor("eimDomainName", ManagedConnectionFactoryImpl.class);
            result[2] = addDescription(pd,
                    "Required. The simple (undistinguished) name of the EIM domain this resource adapter is using. For example: Auth Tokens Domain");

            pd = new PropertyDescriptor("parentDomain", ManagedConnectionFactoryImpl.class);
            result[3] = addDescription(pd,
                    "Optional. The LDAP DN value for the parent domain of the EIM domain this resource adapter is using. For example: dc=myServer, dc=myCompany, dc=com");

            pd = new PropertyDescriptor("sourceRegistryName", ManagedConnectionFactoryImpl.class);
            result[4] = addDescription(pd,
                    "Required. The name of the EIM registry in which the authenticated username has a source mapping.");

            pd = new PropertyDescriptor("keyTimeoutSeconds", ManagedConnectionFactoryImpl.class);
            result[5] = addDescription(pd,
                    "Optional. The number of seconds that the identity token is valid for.");

            pd = new PropertyDescriptor("keySize", ManagedConnectionFactoryImpl.class);
            result[6] = addDescription(pd,
                    "Optional. The number of bits to be used for the identity token's key.");

            pd = new PropertyDescriptor("useSSL", ManagedConnectionFactoryImpl.class);
            result[7] = addDescription(pd,
                    "Optional. Indicates whether SSL is to be used when connecting to the LDAP server. Default is false.");

            pd = new PropertyDescriptor("trustStoreName", ManagedConnectionFactoryImpl.class);
            result[8] = addDescription(pd,
                    "Optional. The name of the trustStore file. (SSL property)");

            pd = new PropertyDescriptor("trustStorePassword", ManagedConnectionFactoryImpl.class);
            result[9] = addDescription(pd,
                    "Optional. The trustStore file password. (SSL property)");

            pd = new PropertyDescriptor("keyStoreName", ManagedConnectionFactoryImpl.class);
            result[10] = addDescription(pd,
                    "Optional. The name of the keyStore file. (SSL property)");

            pd = new PropertyDescriptor("keyStorePassword", ManagedConnectionFactoryImpl.class);
            result[11] = addDescription(pd,
                    "Optional. The keyStore file password. (SSL property)");

            return result;
        } catch (IntrospectionException ex) {
            // One failing property discards all twelve descriptors. SimpleBeanInfo returns null
            // here, which makes the Introspector fall back to plain reflection, so the
            // descriptions are lost.
            return super.getPropertyDescriptors();
        }

    }

    /**
     * Sets the tool-visible text and returns the same descriptor, so each array slot can be filled
     * in a single expression.
     */
    private PropertyDescriptor addDescription(PropertyDescriptor pd,
            String desc) {
        pd.setShortDescription(desc);
        return pd;
    }
}
