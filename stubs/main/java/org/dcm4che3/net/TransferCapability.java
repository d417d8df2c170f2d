/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): a SOP class an AE supports in a role, with its transfer syntaxes ("*" = any).
 */
package org.dcm4che3.net;

import java.util.Arrays;

public class TransferCapability {

    public enum Role { SCU, SCP }

    private final String sopClass;
    private final Role role;
    private final String[] transferSyntaxes;

    public TransferCapability(String commonName, String sopClass, Role role, String... transferSyntaxes) {
        // commonName is ignored; dcm4che3 keeps it (getCommonName).
        this.sopClass = sopClass;
        this.role = role;
        this.transferSyntaxes = transferSyntaxes;
    }

    public String getSopClass() {
        return sopClass;
    }

    public Role getRole() {
        return role;
    }

    public boolean containsTransferSyntax(String ts) {
        return Arrays.asList(transferSyntaxes).contains("*") || Arrays.asList(transferSyntaxes).contains(ts);
    }
}
