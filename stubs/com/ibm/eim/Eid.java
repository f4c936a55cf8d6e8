package com.ibm.eim;

/**
 * Stand-in for the EIM client library's Eid, which the host supplies: an enterprise identifier,
 * kept as an entry under the domain's identifier container.
 */
public class Eid {

    private final String name_;
    private final String dn_;

    Eid(String name, String dn) {
        name_ = name;
        dn_ = dn;
    }

    public String getName() {
        return name_;
    }

    public String getDn() {
        return dn_;
    }
}
