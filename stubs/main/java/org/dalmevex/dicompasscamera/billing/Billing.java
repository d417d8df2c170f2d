package org.dalmevex.dicompasscamera.billing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. A purchase of a licence
 * product is answered unpaid; only a test's own call to setPaid changes that answer.
 */
public class Billing {

    private static final Logger log = LoggerFactory.getLogger(Billing.class);

    private static volatile boolean paid;

    /**
     * Returns whether the purchase of the product was paid.
     */
    public static boolean purchase(String product) {
        log.info("Billing stand-in: purchase of " + product + (paid ? " paid" : " unpaid"));
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean paid) {
        Billing.paid = paid;
    }
}
