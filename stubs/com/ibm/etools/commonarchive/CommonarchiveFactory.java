// Stand-in for the host's archive factory: opens enterprise archives as the host's EARFile.
package com.ibm.etools.commonarchive;

import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveOptions;

public interface CommonarchiveFactory extends org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory {

    EARFile openEARFile(ArchiveOptions options, String uri) throws OpenFailureException;
}
