package com.ibm.jca.idtoken;

/**
 * The class that implements this public interface can generate instance IDs for the
 * instances of this resource adapter that are being used by client applications
 */

public interface InstanceIdGenerator {

    /**
     * Use the serialVersionUID for interoperability. The serialization runtime
     * associates with each serializable class a version number, called a
     * serialVersionUID, which is used during deserialization to verify that the
     * sender and receiver of a serialized object have loaded classes for that
     * object that are compatible with respect to serialization. If the receiver
     * has loaded a class for the object that has a different serialVersionUID
     * than that of the corresponding sender's class, then deserialization will
     * result in an {@link java.io.InvalidClassException}.
     */
    static final long serialVersionUID = 1L;

    /**
     * An instance ID generator will give a client application the ability to
     * indicate which instance of the adapter that client application is using
     * in its produced identity tokens.
     * 
     * @return The return value is the ID of the instance of this adapter
     *         using the client's application
     */
    public String generateInstanceID();

}
