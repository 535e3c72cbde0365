// Stand-in for the host's configuration model type: a Java process definition.
package com.ibm.websphere.models.config.processexec;

import org.eclipse.emf.common.util.EList;

public interface JavaProcessDef extends ProcessDef {

    EList<JavaVirtualMachine> getJvmEntries();
}
