// Stand-in for the host's archive options: the Eclipse options plus the folder that holds an
// archive's binaries when they are kept apart from its configuration.
package com.ibm.etools.commonarchive;

public class ArchiveOptions extends org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveOptions {

    private String altBinariesPath;

    public void setAltBinariesPath(String path) {
        altBinariesPath = path;
    }

    public String getAltBinariesPath() {
        return altBinariesPath;
    }
}
