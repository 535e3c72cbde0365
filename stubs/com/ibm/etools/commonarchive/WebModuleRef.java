// Stand-in for the host's reference from an enterprise archive to one of its web modules.
package com.ibm.etools.commonarchive;

public interface WebModuleRef extends org.eclipse.jst.j2ee.commonarchivecore.internal.WebModuleRef {
}
