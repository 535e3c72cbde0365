// Stand-in for the host's variable manager of the plugin configuration generator: reads the
// variables seen at one scope (cell, node or server) from the variables.xml of that scope and of the
// scopes enclosing it (elements with symbolicName and value attributes; the inner scope wins), and
// gives them to the variable map service, which expands them.
package com.ibm.websphere.plugincfg.generator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.VariableMap;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

public class VariableManager {

    /** The configuration root level of each scope (0 cell, 1 node, 2 server), outermost first. */
    private static final int[] LEVELS = { ConfigRoot.CELL, ConfigRoot.NODE, ConfigRoot.SERVER };

    /**
     * Replaces the variable map service's scope variables with those seen at the given scope of the
     * configuration root: the variables.xml of the cell, then of each inner scope down to the given
     * one. Missing files add nothing.
     */
    public synchronized void setVariableMap(ConfigRoot configRoot, int scope) throws Exception {
        Map<String, String> variables = new HashMap<>();
        for (int s = 0; s <= scope; s++) {
            File f = new File(configRoot.getAbsolutePath(LEVELS[s], "variables.xml"));
            if (!f.isFile())
                continue;
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.hasAttribute("symbolicName"))
                    variables.put(e.getAttribute("symbolicName"), e.getAttribute("value"));
            }
        }
        ((VariableMap) WsServiceRegistry.getService(this, VariableMap.class)).setScopeVariables(variables);
    }
}
