// Stand-in for the host's admin service factory: there is an admin service only when the process
// identity is set (the cell name property); otherwise it returns null, as outside a server.
package com.ibm.websphere.management;

public class AdminServiceFactory {

    private static final AdminService SERVICE = new AdminService();

    public static AdminService getAdminService() {
        return System.getProperty(AdminService.CELL) != null ? SERVICE : null;
    }
}
