// Stand-in for the host's group manager factory: the group manager of this process, whose member
// name is WsGroupUtil.getMyName() and whose published properties are WsLocalProcessProperties.
package com.ibm.ws.wsgroup;

import com.ibm.ws.wsgroup.nd.WsGroupUtil;

public class WsGroupManagerFactory {

    private static WsGroupManager manager;

    public static synchronized WsGroupManager getManager() {
        if (manager == null)
            manager = new WsGroupManager(WsGroupUtil.getMyName(), WsLocalProcessProperties.getPropertiesMap());
        return manager;
    }
}
