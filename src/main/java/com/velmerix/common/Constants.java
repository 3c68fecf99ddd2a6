/*
 * Shared constants: lookup keys, client status names with matching numeric codes, request header
 * names, metadata keys and the text PartsUtils strips from descriptions. Most fields are public
 * static without final, so code can reassign them at runtime and every reader sees the change.
 */
package com.velmerix.common;

import com.yworks.util.annotation.Obfuscation;

@Obfuscation
public class Constants {
    public static String PARTS_TYPE_KEY = "PARTS_TYPE_KEY";
    public static String PARTS_REPL_KEY = "PARTS_REPL_KEY";
    public static String EMS_SOURCE_KEY = "EMS_SOURCE_KEY";
    public static String REPL_TYPE_KEY = "REPL_TYPE_KEY";
    public static String REPL_PN_KEY = "REPL_PN_KEY";
    public static String REPL_REPL_KEY = "REPL_REPL_KEY";

    public static String CLIENT_STATUS_ACTIVE = "active";
    public static String CLIENT_STATUS_PENDING = "pending";
    public static String CLIENT_STATUS_SUSPEND = "suspend";
    public static String CLIENT_STATUS_DISABLED = "disabled";

    /**
     * These codes pair with the status strings above in order: active 1, pending 2, suspend 3,
     * disabled 4.
     */
    public static int CLIENT_STATUS_ACTIVE_KEY = 1;
    public static int CLIENT_STATUS_PENDING_KEY = 2;
    public static int CLIENT_STATUS_SUSPEND_KEY = 3;
    public static int CLIENT_STATUS_DISABLED_KEY = 4;

    public static String clientHeader = "pk-client-id";
    public static String signHeader = "pk-signature";
    public static String versionHeader = "pk-version";
    public static String wsHeader = "pk-workstation";
    public static String clientDateHeader = "pk-client-date";

    public static String CLIENT_META_KEY = "Client-ID";
    public static String CLIENT_REF_DIV = "::_::";
    public static String CUSTOMER_META_KEY = "PK-ID";
    public static String PRICE_META_KEY = "PK-SUB";



    /**
     * Each of these three holds one double-quote character; cleanDescription removes
     * REMOVE_FROM_PARTS_DESC from descriptions.
     */
    public static final String REMOVE_FROM_PARTS_NUMBER = "\"";
    public static final String REMOVE_FROM_PARTS_DESC = "\"";
    public static final String REMOVE_FROM_ALT_PARTS_NUMBER = "\"";
    public static final Double DEFAULT_SHOP_DISCOUNT = 40D;

    public static final String PK_CONFIG_KEY_MARK_NEW_PARTS = "mark_new_parts";


}
