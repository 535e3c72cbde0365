// Stand-in for the host's local process properties: the properties this process publishes to the
// other members of its groups (they see them through WsGroupMember.getMap after a membership
// update).
package com.ibm.ws.wsgroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WsLocalProcessProperties {

    private static final Map PROPERTIES = Collections.synchronizedMap(new HashMap());

    public static Map getPropertiesMap() {
        return PROPERTIES;
    }
}
