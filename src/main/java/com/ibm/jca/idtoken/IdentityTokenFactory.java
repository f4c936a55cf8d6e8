package com.ibm.jca.idtoken;

import com.ibm.eim.token.IdentityToken;

import javax.resource.ResourceException;

/** 
 * The class that implements this public interface can create identity token instances
 * for users of a resource adapter.
 * 
 * @see com.ibm.eim.token.IdentityToken
 */
 
public interface IdentityTokenFactory {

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
     * Generates an identity token (without a target).
     * 
     * @return the newly generated identity token.
     * @throws ResourceException if a problem occurs creating the
     * non-targeted identity token.
     * 
     * @see com.ibm.eim.token.IdentityToken
     */
    public IdentityToken generateIdentityToken() throws ResourceException;

    /**
     * Generates an identity token (with a given target).
     * 
     * @param target is the target that the produced identity token will have.
     * @return the newly generated identity token.
     * @throws ResourceException if a problem occurs creating the
     * targeted identity token.
     * @see com.ibm.eim.token.IdentityToken
     */
    public IdentityToken generateIdentityToken(String target) throws ResourceException;



}
