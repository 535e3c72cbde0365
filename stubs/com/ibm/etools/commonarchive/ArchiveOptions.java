// Stand-in for the host's archive options: the Eclipse options plus the folder that holds an
// archive's binaries when they are kept apart from its configuration. The stand-in EAR opener
// reads an archive from its deployment folder only and takes no options.
package com.ibm.etools.commonarchive;

public class ArchiveOptions extends org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveOptions {

    public void setAltBinariesPath(String path) {
        // not kept: the stand-in EAR opener does not read it
    }
}
