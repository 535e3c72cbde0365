package com.ibm.ws.odc.nd.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs the ODC code's file and process-identity lookups as privileged actions, so they succeed
 * under a security manager whatever the permissions of the application code on the call stack.
 */
@SuppressWarnings("removal")
public class DoPrivUtil {

    public static String getMyCellName() {
        // The cast picks the PrivilegedAction overload of doPrivileged. Without it, the lambda
        // fits both overloads and the call is ambiguous.
        return (String) AccessController.doPrivileged((PrivilegedAction) () -> Util.getMyCellName());
    }

    public static String getMyNodeName() {
        return (String) AccessController.doPrivileged((PrivilegedAction) () -> Util.getMyNodeName());
    }

    public static String getMyServerName() {
        return (String) AccessController.doPrivileged((PrivilegedAction) () -> Util.getMyServerName());
    }

    public static boolean exists(final File file) {
        // Boxed because run() returns an Object.
        return ((Boolean) AccessController.doPrivileged((PrivilegedAction) () -> Boolean.valueOf(file.exists()))).booleanValue();
    }

    public static boolean mkdirs(final File dir) {
        // False both when the directory already exists and when it could not be made.
        return ((Boolean) AccessController.doPrivileged((PrivilegedAction) () -> Boolean.valueOf(dir.mkdirs()))).booleanValue();
    }

    /** Opens the file for writing from its start, creating it when absent. */
    public static OutputStream getOutputStream(final File file) throws IOException {
        try {
            // An existing file is truncated.
            return (OutputStream) AccessController.doPrivileged((PrivilegedExceptionAction) () -> new FileOutputStream(file));
        } catch (PrivilegedActionException e) {
            // The constructor's only checked exception is FileNotFoundException, an IOException,
            // so the cast holds. Unchecked exceptions are not wrapped and pass straight through.
            throw (IOException) e.getException();
        }
    }
}
