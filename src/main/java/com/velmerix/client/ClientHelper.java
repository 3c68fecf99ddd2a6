/*
 * Keeps one process-wide Client and a privacy flag in static fields, read and replaced through
 * static accessors.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

@Obfuscation
public class ClientHelper {

    /**
     * Starts as a default-constructed Client, so getClient returns an instance before any
     * setClient call.
     */
    private static Client client = new Client();

    /**
     * Stays false until it is set.
     */
    private static boolean ifRemovePrivacy;

    public static Client getClient() {
        return client;
    }

    public static void setClient(Client client) {
        ClientHelper.client = client;
    }

    public static boolean isIfRemovePrivacy() {
        return ifRemovePrivacy;
    }

    public static void setIfRemovePrivacy(boolean ifRemovePrivacy) {
        ClientHelper.ifRemovePrivacy = ifRemovePrivacy;
    }
}
