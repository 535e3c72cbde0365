package com.ibm.ws.odc;

import com.ibm.ws.odc.nd.util.DoPrivUtil;
import com.ibm.wsspi.odc.ODCHelper;

/**
 * ODC helpers about this process.
 */
public class ODCUtil {

    /** The path that this process's cell has in the ODC tree, for example "/cell/c1". */
    public static String getMyCellPath() {
        // Each level adds two segments, the name from ODCHelper and then this process's own name,
        // matching ODCNodeImpl paths built as parentPath/typeName/name.
        return "/" + ODCHelper.getInstance().cell.getName() + "/" + DoPrivUtil.getMyCellName();
    }

    /** The path of this process's node, for example "/cell/c1/node/n1". */
    public static String getMyNodePath() {
        return getMyCellPath() + "/" + ODCHelper.getInstance().node.getName() + "/" + DoPrivUtil.getMyNodeName();
    }

    /**
     * The path that this process's server has in the ODC tree, from the process identity, for
     * example "/cell/c1/node/n1/server/s1".
     */
    public static String getMyServerPath() {
        return getMyNodePath() + "/" + ODCHelper.getInstance().server.getName() + "/" + DoPrivUtil.getMyServerName();
    }
}
