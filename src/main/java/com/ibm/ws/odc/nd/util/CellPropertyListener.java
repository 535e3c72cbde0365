package com.ibm.ws.odc.nd.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;

import java.util.Properties;

/**
 * Keeps the ODC settings that come from the custom properties of this process's cell. The tree
 * holds a cell custom property "X" as the cell node's property "cp.X"; this listener follows
 * those of the cell and applies them:
 * <ul>
 * <li>ODCIndividualListenerTimeThreshold: ms one listener may spend on a commit's events before
 * the tree reports it as slow;</li>
 * <li>ODCTotalListenerTimeThreshold: ms all listeners together may spend on them.</li>
 * </ul>
 * A property that is not set, is removed or is not a number gives the system property of the same
 * name, or else the default of 1000 ms and 5000 ms.
 */
public class CellPropertyListener implements ODCListener {

    private static final TraceComponent tc = TrUtil.register(CellPropertyListener.class);

    public static final String INDIVIDUAL_LISTENER_TIME_THRESHOLD = "ODCIndividualListenerTimeThreshold";
    public static final String TOTAL_LISTENER_TIME_THRESHOLD = "ODCTotalListenerTimeThreshold";

    /**
     * volatile so a value applied by the listener is seen without locking by any thread reading
     * through the getters. Both start from the system property or default when the class loads.
     */
    private static volatile long individualListenerTimeThreshold = defaultValue(INDIVIDUAL_LISTENER_TIME_THRESHOLD);
    private static volatile long totalListenerTimeThreshold = defaultValue(TOTAL_LISTENER_TIME_THRESHOLD);

    public static long getIndividualListenerTimeThreshold() {
        return individualListenerTimeThreshold;
    }

    public static long getTotalListenerTimeThreshold() {
        return totalListenerTimeThreshold;
    }

    /**
     * Applies the values my cell has now, if it is in the tree yet, and listens to the target tree
     * for later changes. It registers as no consumer: it needs only its own cell's properties.
     */
    public void start() throws ODCException {
        // Null while my cell is not in the tree yet; the thresholds then keep their defaults until
        // a set-property event arrives.
        ODCNode cell = TargetTree.getMyCell();
        if (cell != null) {
            apply(INDIVIDUAL_LISTENER_TIME_THRESHOLD, cell.getProperties().get("cp." + INDIVIDUAL_LISTENER_TIME_THRESHOLD));
            apply(TOTAL_LISTENER_TIME_THRESHOLD, cell.getProperties().get("cp." + TOTAL_LISTENER_TIME_THRESHOLD));
        }
        Properties properties = new Properties();
        properties.setProperty("consumer", "false");
        ((ODCTreeImpl) TargetTree.getTree()).addListener(this, properties);
    }

    /** All types: the descriptors of custom properties are made only when first set. */
    public ODCEventType[] interestEventTypes() {
        return null;
    }

    public void handleEvent(ODCEvent event) throws Exception {
        if (!(event instanceof ODCEventSetProperty))
            return;
        ODCEventSetProperty change = (ODCEventSetProperty) event;
        ODCNode node = change.getNode();
        // Types are compared by identity, so == against the helper's cell type is the intended
        // test. Only my own cell's properties count.
        if (node.getType() != ODCHelper.getInstance().cell || !node.isOnMyCell())
            return;
        String name = change.getPropertyDescriptor().getName();
        // Tree property names carry the "cp." prefix; the thresholds keep the bare custom property
        // names.
        if (name.equals("cp." + INDIVIDUAL_LISTENER_TIME_THRESHOLD))
            apply(INDIVIDUAL_LISTENER_TIME_THRESHOLD, change.getNewValue());
        else if (name.equals("cp." + TOTAL_LISTENER_TIME_THRESHOLD))
            apply(TOTAL_LISTENER_TIME_THRESHOLD, change.getNewValue());
    }

    private static void apply(String name, Object value) {
        // Start from the default so that a cleared property (null) or a bad number falls back to
        // it. For example, " 250 " gives 250, but "2s" logs a warning and gives 1000 for the
        // individual threshold. There is no range check, so -5 is kept as given.
        long threshold = defaultValue(name);
        if (value != null) {
            try {
                threshold = Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                Tr.warning(tc, "cell property " + name + " is not a number of ms: " + value + "; using " + threshold);
            }
        }
        // Any name other than the individual one sets the total. Callers pass only the two
        // constants.
        if (INDIVIDUAL_LISTENER_TIME_THRESHOLD.equals(name))
            individualListenerTimeThreshold = threshold;
        else
            totalListenerTimeThreshold = threshold;
        if (tc.isDebugEnabled())
            Tr.debug(tc, name + "=" + threshold);
    }

    /** The system property of that name, or else 1000 ms for one listener and 5000 ms for all. */
    private static long defaultValue(String name) {
        // Long.getLong also gives the fallback when the system property is absent or not a number.
        // With -DODCTotalListenerTimeThreshold=abc, the total is 5000.
        return Long.getLong(name, INDIVIDUAL_LISTENER_TIME_THRESHOLD.equals(name) ? 1000L : 5000L).longValue();
    }
}
