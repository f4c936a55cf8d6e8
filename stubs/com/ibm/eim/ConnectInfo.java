package com.ibm.eim;

/**
 * Stand-in for the EIM client library's ConnectInfo, which the host supplies: how to bind to the
 * directory that holds an EIM domain. A null uid binds anonymously.
 */
public class ConnectInfo {

    final String authenticationMechanism_;
    final String uid_;
    final String pwd_;
    final SSLInfo sslInfo_;

    public ConnectInfo(String uid, String pwd) {
        this("simple", uid, pwd, null);
    }

    public ConnectInfo(String authenticationMechanism, String uid, String pwd, SSLInfo sslInfo) {
        authenticationMechanism_ = authenticationMechanism;
        uid_ = uid;
        pwd_ = pwd;
        sslInfo_ = sslInfo;
    }
}
