// Stand-in for the host's security context manager: runs an action as the system (server)
// identity and restores the thread's identity afterwards.
package com.ibm.ws.security.core;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import com.ibm.ws.xd.util.SecurityHelper;

public class ContextManager {

    /** The action's result; an exception the action throws comes back wrapped. */
    public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
        SecurityHelper.Subject previous = SecurityHelper.pushServerCredentials();
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            SecurityHelper.popServerCredentials(previous);
        }
    }
}
