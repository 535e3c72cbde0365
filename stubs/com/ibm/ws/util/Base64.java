// Stand-in for the host's Base64 utility: standard Base64 text of a byte array.
package com.ibm.ws.util;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
