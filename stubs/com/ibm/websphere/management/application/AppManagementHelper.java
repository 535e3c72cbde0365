// Stand-in for the host's application management helper: an application is a system application
// when its archive lies in a "systemApps" folder.
package com.ibm.websphere.management.application;

public class AppManagementHelper {

    public static boolean isSystemApp(String earUri) {
        if (earUri == null)
            return false;
        String[] parts = earUri.replace('\\', '/').split("/");
        return parts.length > 1 && parts[parts.length - 2].equals("systemApps");
    }
}
