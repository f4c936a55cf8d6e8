/*
 * Checks src/main/rar/META-INF/ra.xml against the classes it names. Each interface and
 * implementation pair must be assignable, the credential interface must be PasswordCredential, and
 * every config-property must name a bean property of the same type. Each property is then set
 * through TokenExample.setProperty, as a host would set it, and the descriptor's defaults are
 * checked on the resulting factory.
 */
package com.ibm.jca.idtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.jca.idtoken.example.TokenExample;

/** The deployment descriptor and the bean properties a host configures from it. */
class DeploymentTest {

    /**
     * Returns the trimmed text of the first element named tag anywhere under parent, or null when
     * there is none; a config-property without a value therefore yields null.
     */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    @Test
    void descriptorConfiguresTheFactoryThroughItsBeanProperties() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Stops the parser from loading the external DTD named in the descriptor's DOCTYPE, so
        // parsing does not need that DTD to be reachable.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document ra = dbf.newDocumentBuilder().parse(new File("src/main/rar/META-INF/ra.xml"));
        Element adapter = (Element) ra.getElementsByTagName("resourceadapter").item(0);

        assertTrue(Class.forName(text(adapter, "connectionfactory-interface"))
            .isAssignableFrom(Class.forName(text(adapter, "connectionfactory-impl-class"))));
        assertTrue(Class.forName(text(adapter, "connection-interface"))
            .isAssignableFrom(Class.forName(text(adapter, "connection-impl-class"))));
        assertEquals("javax.resource.spi.security.PasswordCredential", Class.forName(text(adapter, "credential-interface")).getName());

        Map<String, PropertyDescriptor> beanProperties = new HashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : new ManagedConnectionFactoryImplBeanInfo().getPropertyDescriptors()) {
            // Each property must have a short description other than its name; without an explicit
            // one, a PropertyDescriptor's short description falls back to its name.
            assertNotEquals(pd.getName(), pd.getShortDescription());
            beanProperties.put(pd.getName(), pd);
        }
        // Together with the count below and the per-name lookup, every descriptor name must be
        // among the bean properties; a missing one makes beanProperties.get return null and the
        // test fails.
        assertEquals(12, beanProperties.size());

        ManagedConnectionFactoryImpl mcf = (ManagedConnectionFactoryImpl)
            Class.forName(text(adapter, "managedconnectionfactory-class")).getDeclaredConstructor().newInstance();
        NodeList properties = adapter.getElementsByTagName("config-property");
        assertEquals(12, properties.getLength());
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            String name = text(property, "config-property-name");
            assertEquals(text(property, "config-property-type"), beanProperties.get(name).getPropertyType().getName(), name);
            String value = text(property, "config-property-value");
            // A property without a value gets the placeholder "x" plus its position, so x0 and x11
            // later prove that the first and last entries were set by name. Such a placeholder
            // would fail valueOf for a non-String type, so only String properties may lack a
            // value.
            TokenExample.setProperty(mcf, name, value == null ? "x" + i : value);
        }
        // These values come from the descriptor text, converted by valueOf into the bean's
        // Integer, Long and Boolean types.
        assertEquals(Integer.valueOf(389), mcf.getLdapHostPort());
        assertEquals(Long.valueOf(1200), mcf.getKeyTimeoutSeconds());
        assertEquals(Integer.valueOf(2048), mcf.getKeySize());
        assertEquals(Boolean.FALSE, mcf.isUseSSL());
        assertEquals("x0", mcf.getLdapHostName());
        assertEquals("x11", mcf.getKeyStorePassword());
    }
}
