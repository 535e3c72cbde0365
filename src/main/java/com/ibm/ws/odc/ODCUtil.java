package com.ibm.ws.odc;

import com.ibm.ws.odc.nd.util.DoPrivUtil;
import com.ibm.wsspi.odc.ODCHelper;

/**
 * ODC helpers about this process.
 */
public class ODCUtil {

    /**
     * The path that this process's server has in the ODC tree, from the process identity, for
     * example "/cell/c1/node/n1/server/s1".
     */
    public static String getMyServerPath() {
        ODCHelper h = ODCHelper.getInstance();
        return "/" + h.cell.getName() + "/" + DoPrivUtil.getMyCellName()
             + "/" + h.node.getName() + "/" + DoPrivUtil.getMyNodeName()
             + "/" + h.server.getName() + "/" + DoPrivUtil.getMyServerName();
    }
}
