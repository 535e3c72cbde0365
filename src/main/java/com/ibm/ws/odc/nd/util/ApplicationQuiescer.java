package com.ibm.ws.odc.nd.util;

/**
 * Knows the application states in which an application is being quiesced: it takes no new
 * requests while the ones in flight finish, so its server keeps its place in the tree until the
 * application reaches a final state.
 */
public class ApplicationQuiescer {

    /** The application is asked to quiesce and stops taking new requests. */
    public static final String QUIESCE_PENDING = "QUIESCE_PENDING";

    /** The application finishes the requests in flight. */
    public static final String QUIESCING = "QUIESCING";

    /** True when state is one of the quiesce states; null and every other state give false. */
    public static boolean isQuiesceState(String state) {
        // The constants come first, so a null state gives false rather than throwing; the match is
        // exact and case-sensitive.
        return QUIESCE_PENDING.equals(state) || QUIESCING.equals(state);
    }
}
