// Stand-in for the host's application edition helper. Edition support is on when the system
// property odc.editionSupport is "true". An edition's composite name is "<app>-edition<edition>";
// the editions of an application are the folders under
// cells/<cell>/applications/<app>.ear/deployments/ of the repository (was.repository.root), and
// their states come from ibm-edition-metadata.props in the .ear folder ("<edition>=<state>",
// ACTIVE when not listed).
package com.ibm.websphere.management.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;

public class EditionHelper {

    public static final String SEPARATOR = "-edition";

    public static boolean isEditionSupportEnabled() {
        return Boolean.getBoolean("odc.editionSupport");
    }

    /** "shop-edition2.0" gives { "shop", "2.0" }; a name without an edition gives { name, "" }. */
    public static String[] getAppAndEdition(String compositeName) {
        int i = compositeName.indexOf(SEPARATOR);
        if (i < 0)
            return new String[] { compositeName, "" };
        return new String[] { compositeName.substring(0, i), compositeName.substring(i + SEPARATOR.length()) };
    }

    public static String getCompositeName(String appName, String edition) {
        return (edition == null || edition.length() == 0) ? appName : appName + SEPARATOR + edition;
    }

    public static EditionInfo[] getApplicationEditions(String appName) throws IOException {
        String root = System.getProperty(ConfigRepositoryFactory.ROOT_PROPERTY);
        String cell = System.getProperty(AdminService.CELL);
        if (root == null || cell == null)
            return new EditionInfo[0];
        File earDir = new File(root, "cells/" + cell + "/applications/" + appName + ".ear");
        Properties states = new Properties();
        File meta = new File(earDir, "ibm-edition-metadata.props");
        if (meta.isFile()) {
            try (InputStream in = new FileInputStream(meta)) {
                states.load(in);
            }
        }
        File[] dirs = new File(earDir, "deployments").listFiles(File::isDirectory);
        if (dirs == null)
            return new EditionInfo[0];
        Arrays.sort(dirs);
        List<EditionInfo> result = new ArrayList<>();
        for (File d : dirs) {
            String[] ae = getAppAndEdition(d.getName());
            if (ae[0].equals(appName))
                result.add(new EditionInfo(appName, ae[1], states.getProperty(ae[1], "ACTIVE")));
        }
        return result.toArray(new EditionInfo[0]);
    }

    /**
     * Returns the edition of appName among a server's deployed applications (entries such as
     * "shop-edition2.0.ear/deployments/shop-edition2.0" or "shop-edition2.0"), or null if none.
     */
    public static String getActiveEditionOnServer(String appName, List deployedApplications) {
        for (Object o : deployedApplications) {
            String name = String.valueOf(o);
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.endsWith(".ear"))
                name = name.substring(0, name.length() - 4);
            String[] ae = getAppAndEdition(name);
            if (ae[0].equals(appName))
                return ae[1];
        }
        return null;
    }
}
