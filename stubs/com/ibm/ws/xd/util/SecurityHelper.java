// Stand-in for the host's security helper: each thread runs as a subject; pushServerCredentials
// makes the thread run as the server and returns the subject it ran as before, which
// popServerCredentials restores.
package com.ibm.ws.xd.util;

public class SecurityHelper {

    /** An identity a thread runs as. */
    public static class Subject {

        private final String name;

        Subject(String name) {
            this.name = name;
        }

        public String toString() {
            return "Subject[" + name + "]";
        }
    }

    private static final Subject SERVER = new Subject("server");
    private static final ThreadLocal<Subject> current = ThreadLocal.withInitial(() -> new Subject("unauthenticated"));

    public static Subject pushServerCredentials() {
        Subject previous = current.get();
        current.set(SERVER);
        return previous;
    }

    public static void popServerCredentials(Subject previous) {
        current.set(previous);
    }
}
