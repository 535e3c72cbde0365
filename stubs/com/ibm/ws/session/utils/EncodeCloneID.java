// Stand-in for the host's session clone ID encoder: a cluster member's unique ID (a decimal number)
// written in base 32, the short form that session IDs carry; text that is not a number is kept.
package com.ibm.ws.session.utils;

public class EncodeCloneID {

    public static String encodeString(String uniqueId) {
        try {
            return Long.toString(Long.parseLong(uniqueId.trim()), 32);
        } catch (NumberFormatException e) {
            return uniqueId;
        }
    }
}
