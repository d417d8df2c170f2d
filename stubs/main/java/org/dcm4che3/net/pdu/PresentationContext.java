/*
 * Small stand-in for the dcm4che3 class of this name, written for this project (dcm4che3 is served
 * by no registry here): a presentation context as proposed in an A-ASSOCIATE-RQ or answered in an
 * A-ASSOCIATE-AC (PS3.8 9.3.2.2, 9.3.3.2).
 */
package org.dcm4che3.net.pdu;

import java.util.Arrays;
import java.util.List;

public class PresentationContext {

    public static final int ACCEPTANCE = 0;
    public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    public static final int TRANSFER_SYNTAX_NOT_SUPPORTED = 4;

    private final int pcid;
    private final int result;
    private final String abstractSyntax;
    private final List<String> transferSyntaxes;

    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this(pcid, ACCEPTANCE, abstractSyntax, transferSyntaxes);
    }

    public PresentationContext(int pcid, int result, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.result = result;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = Arrays.asList(transferSyntaxes);
    }

    public int getPCID() {
        return pcid;
    }

    public int getResult() {
        return result;
    }

    public boolean isAccepted() {
        return result == ACCEPTANCE;
    }

    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public List<String> getTransferSyntaxes() {
        return transferSyntaxes;
    }

    /** The single transfer syntax of an accepted context. */
    public String getTransferSyntax() {
        return transferSyntaxes.get(0);
    }

    @Override
    public String toString() {
        return "PC " + pcid + " " + abstractSyntax + " " + transferSyntaxes + " result " + result;
    }
}
