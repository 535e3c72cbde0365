// Stand-in for the host's variable manager of the plugin configuration generator: holds the
// variables seen at one scope (cell, node or server), read from the variables.xml of that scope and
// of the scopes enclosing it (elements with symbolicName and value attributes; the inner scope
// wins), and expands ${NAME} references with them.
package com.ibm.websphere.plugincfg.generator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.ws.runtime.service.ConfigRoot;

public class VariableManager {

    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");

    public static final int CELL_SCOPE = 0;
    public static final int NODE_SCOPE = 1;
    public static final int SERVER_SCOPE = 2;

    /** The configuration root level of each scope, outermost first. */
    private static final int[] LEVELS = { ConfigRoot.CELL, ConfigRoot.NODE, ConfigRoot.SERVER };

    private final Map<String, String> variables = new HashMap<>();

    /**
     * Replaces the variables with those seen at the given scope of the configuration root: the
     * variables.xml of the cell, then of each inner scope down to the given one. Missing files add
     * nothing.
     */
    public synchronized void setVariableMap(ConfigRoot configRoot, int scope) throws Exception {
        variables.clear();
        for (int s = CELL_SCOPE; s <= scope; s++) {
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
    }

    /** Expands ${NAME} references to known variables; unknown references are left as they are. */
    public synchronized String expand(String s) {
        if (s == null)
            return null;
        Matcher m = REF.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
