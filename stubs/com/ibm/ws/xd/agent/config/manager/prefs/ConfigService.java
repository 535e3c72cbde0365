// Stand-in for the host's configuration of a standalone middleware agent: its identity comes from
// the same process identity settings as the admin service's (odc.cellName, odc.nodeName,
// odc.serverName, odc.serverType).
package com.ibm.ws.xd.agent.config.manager.prefs;

import com.ibm.websphere.management.AdminService;

public class ConfigService {

    private static final ConfigService SERVICE = new ConfigService();

    public static ConfigService getConfigService() {
        return SERVICE;
    }

    public String getCellName() {
        return System.getProperty(AdminService.CELL);
    }

    public String getNodeName() {
        return System.getProperty(AdminService.NODE);
    }

    public String getServerName() {
        return System.getProperty(AdminService.SERVER);
    }

    public String getServerType() {
        return System.getProperty(AdminService.SERVER_TYPE);
    }
}
