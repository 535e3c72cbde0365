// Stand-in for the host's variable map service: expands ${NAME} references (such as
// ${WAS_INSTALL_ROOT}) from the variables of the configuration scope last read by the variable
// manager (VariableManager.setVariableMap) and, beside them, the variables the process made it with;
// the scope's variables win. An undefined variable is an error.
package com.ibm.ws.runtime.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableMap {

    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");

    private final Map<String, String> variables;
    private volatile Map<String, String> scopeVariables = new HashMap<>();

    public VariableMap(Map<String, String> variables) {
        this.variables = new HashMap<>(variables);
    }

    /** Replaces the variables of the configuration scope. */
    public void setScopeVariables(Map<String, String> scopeVariables) {
        this.scopeVariables = scopeVariables;
    }

    /** The text with every variable reference replaced by its value, recursively. */
    public String expand(String text) {
        if (text == null)
            return null;
        Matcher m = REF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = scopeVariables.getOrDefault(m.group(1), variables.get(m.group(1)));
            if (value == null)
                throw new IllegalArgumentException("variable not defined: " + m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(expand(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
