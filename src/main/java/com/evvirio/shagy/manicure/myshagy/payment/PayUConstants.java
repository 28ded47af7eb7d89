/*
 * Gathers fixed settings for PayU payments: production gateway URLs, the currency code, a test
 * flag and hash algorithm names as lowercase strings.
 */
package com.evvirio.shagy.manicure.myshagy.payment;

public class PayUConstants {
    public static final String PAYMENTS_PRD_URL_INIT = "https://checkout.payulatam.com/ppp-web-gateway-payu/app/v2";
    public static final String PAYMENTS_PRD_URL = "https://gateway.payulatam.com/ppp-web-gateway/";
    /**
     * ISO 4217 code for the Colombian peso.
     */
    public static final String CURRENCY = "COP";
    public static final int IS_TEST = 0;
    public static final String ALGORITHM_MD5 = "md5";
    public static final String ALGORITHM_SHA = "sha";
    public static final String ALGORITHM_SHA_256 = "sha256";
}
