/*
 * Keeps a local ODC tree in step with the copies held by other processes through a WsGroup named
 * "odc." followed by the tree name. Committed local events reach handleEvents, are filtered, and
 * are broadcast as tree-change messages carrying generation numbers. Incoming messages pass
 * through onMessage, which holds them until this process has broadcast its initial contribution,
 * then routes them to consumer or producer handling. Consumers fetch whole trees from chosen
 * members with get-tree requests, one outstanding at a time, guarded by delay, timeout and resend
 * timer tasks. Members that leave are marked down after a grace period, and peer-to-peer bridging
 * changes add or drop whole cells.
 */
package com.ibm.ws.wsgroup.nd.odc;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.EventLogListener;
import com.ibm.ws.odc.nd.ODCEventEdgeChangeImpl;
import com.ibm.ws.odc.nd.ODCEventNodeChangeImpl;
import com.ibm.ws.odc.nd.ODCEventSetPropertyImpl;
import com.ibm.ws.odc.nd.ODCNodeImpl;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.ServerStoppedListener;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.p2p.P2PBridgeHelper;
import com.ibm.ws.p2p.P2PBridgeListener;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.ws.wsgroup.WsGroup;
import com.ibm.ws.wsgroup.WsGroupListener;
import com.ibm.ws.wsgroup.WsGroupManagerFactory;
import com.ibm.ws.wsgroup.WsGroupMember;
import com.ibm.ws.wsgroup.WsLocalProcessProperties;
import com.ibm.ws.wsgroup.WsMessageEnvelope;
import com.ibm.ws.wsgroup.WsMessageGroupIsReady;
import com.ibm.ws.wsgroup.WsMessageJoinedGroup;
import com.ibm.ws.wsgroup.WsMessageLeftGroup;
import com.ibm.ws.wsgroup.nd.WsGroupUtil;
import com.ibm.ws.wsgroup.odc.ODCGroupMember;
import com.ibm.ws.wsgroup.odc.ODCMessage;
import com.ibm.ws.wsgroup.odc.ODCMessageGetTreeRequest;
import com.ibm.ws.wsgroup.odc.ODCMessageGetTreeResponse;
import com.ibm.ws.wsgroup.odc.ODCMessageTreeChange;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventEdgeChange;
import com.ibm.wsspi.odc.ODCEventNodeChange;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import com.ibm.wsspi.odc.ODCTransactionListener;
import com.ibm.wsspi.odc.ODCTree;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Plays three listener roles at once: ODCTransactionListener for local tree commits,
 * WsGroupListener for group messages and P2PBridgeListener for cell bridging. It is registered
 * with the group in start, with the bridge helper on the group-ready message and with the tree
 * only in broadcastInitialContribution.
 */
public class ODCGroup implements ODCTransactionListener, WsGroupListener, P2PBridgeListener {

    protected static final TraceComponent tc = TrUtil.register(ODCGroup.class);
    /**
     * Values that markServerDown writes for the weight and state of a down server, wrapped with
     * the FORCE flag; one shared instance of each is reused for every server.
     */
    protected static final Object DOWN_WEIGHT = new ODCPropertyValueWrapper(new Integer(0), ODCPropertyValueWrapper.FORCE);
    protected static final Object STOPPED_STATE = new ODCPropertyValueWrapper("STOPPED", ODCPropertyValueWrapper.FORCE);

    /**
     * Shared by all instances and by every task class below; stop cancels it and puts a new one in
     * its place, and volatile makes the new one visible to other threads.
     */
    protected static volatile java.util.Timer timer = new java.util.Timer(true); // daemon thread

    /**
     * Startup window in ms: a new member seen within this time after start gets no extra request
     * delay, while later ones get NEW_MEMBER_REQUEST_DELAY or the new-cell delay added in
     * perhapsSendGetTreeRequest.
     */
    protected static final int STARTUP_PERIOD = Integer.parseInt(System.getProperty("ODCStartupPeriod", "300000"));
    protected static final int NEW_MEMBER_REQUEST_DELAY = Integer.parseInt(System.getProperty("ODCNewMemberRequestDelay", "180000"));
    /**
     * Used by scheduleInitialContribution, whose bound is min(members * factor,
     * INITIAL_DELAY_MAX); with the defaults and 3 members that is min(6000, 1) = 1, so
     * random.nextInt(1) yields 0 ms.
     */
    protected static final int INITIAL_DELAY_FACTOR = Integer.parseInt(System.getProperty("ODCInitialDelayFactor", "2000"));
    protected static final int INITIAL_DELAY_MAX = Integer.parseInt(System.getProperty("ODCInitialDelayMax", "1")); // ms
    /**
     * Bound of the random part of the get-tree request delay; perhapsSendGetTreeRequest uses
     * INITIAL_DELAY_MAX + nextInt(this), which is 1 + 0 = 1 ms with both defaults.
     */
    protected static final int GET_TREE_REQUEST_DELAY_MAX = Integer.parseInt(System.getProperty("ODCGetTreeRequestDelayMax", "1")); // ms
    protected static final long GET_TREE_RESPONSE_DELAY = Long.parseLong(System.getProperty("ODCGetTreeResponseDelay", "10000")); // ms, wait 10 seconds for treeResponses to be processed
    /**
     * When set, onMessage discards get-tree requests that arrive before the initial broadcast
     * instead of queueing them; Boolean.getBoolean is true only when the property text is true,
     * ignoring case.
     */
    protected static final boolean STARTUP_DROP_TREE_REQUESTS = Boolean.getBoolean("ODCStartupDropGetTreeRequests");
    /**
     * Extra delay for the first joining member of a newly bridged cell, computed as MIN +
     * nextInt(MAX): 10000 to 309999 ms with the defaults, and added only after the startup period.
     */
    protected static final int NEW_CELL_GET_TREE_REQUEST_DELAY_MIN = Integer.parseInt(System.getProperty("ODCNewCellGetTreeRequestDelayMin", "10000"));
    protected static final int NEW_CELL_GET_TREE_REQUEST_DELAY_MAX = Integer.parseInt(System.getProperty("ODCNewCellGetTreeRequestDelayMax", "300000"));
    /**
     * Time to wait for one get-tree response before its member is treated as non-responsive; set
     * once in the constructor to 5000 ms in a proxy and 60000 ms elsewhere, unless
     * ODCResponseTimeout is given.
     */
    protected final long GET_TREE_RESPONSE_TIMEOUT;

    // if a member leaves the group for this long, we'll consider them down
    public static final long LEFT_GROUP_DELAY = Long.parseLong(System.getProperty("ODCLeftGroupDelay", "165000")); // ms

    //Times for agent processes (nodeagent & xdagent)
    public static final int AGENT_LEFT_GROUP_DELAY = Integer.parseInt(System.getProperty("ODCAgentLeftGroupDelay", "15000"));
    /**
     * Upper bound of the random spread added to AGENT_LEFT_GROUP_DELAY when an agent leaves: 15000
     * + nextInt(5000) gives 15000 to 19999 ms with the defaults.
     */
    public static final int AGENT_LEFT_GROUP_RAND = Integer.parseInt(System.getProperty("ODCAgentLeftGroupRand", "5000"));
    /**
     * Base delay for rechecking a reachable agent or its servers in HandleLeftGroupTask, to which
     * nextInt(AGENT_LEFT_GROUP_DELAY) is added.
     */
    public static final long AGENT_LEFT_FOREIGN_RETRY = Long.parseLong(System.getProperty("ODCAgentLeftForeignRetry", "45000"));
    /**
     * Number of connection passes over a lost agent's started servers: 2 means one initial check
     * and one recheck, and 0 or less skips the foreign server check and its rescheduling.
     */
    public static final int FOREIGN_CONNECT_RETRY_COUNT = Integer.parseInt(System.getProperty("ODCForeignConnectRetryCount", "2"));
    /**
     * Interval at which a proxy rechecks a member that left but still accepts TCP connections.
     */
    public static final long LEFT_GROUP_HEARTBEAT = Long.parseLong(System.getProperty("ODCLeftGroupHeartBeat", "60000"));

    /**
     * Extra wait before sending a get-tree request to the same member as the previous request; it
     * is also added to that request's response timeout.
     */
    public static final long TREE_REQUEST_RESEND_DELAY = Long.parseLong(System.getProperty("ODCTreeRequestResendDelay", "30000")); // ms

    /**
     * Cast to ODCTreeImpl in the constructor; many blocks synchronize on it, so tree edits,
     * contributor changes and get-tree scheduling share this one lock.
     */
    protected final ODCTreeImpl tree;
    /**
     * Also null until start has run; many methods check for null before they broadcast or look up
     * members.
     */
    protected WsGroup group = null; // null means disabled
    /**
     * Entry for this process in the contributor list; its generation number is incremented for
     * each outgoing tree change and for the initial contribution.
     */
    protected ODCGroupMember self = null;
    protected final ODCHelper odc;

    protected boolean getTreeRequestIsScheduled = false;
    /**
     * Set for the whole of handleGetTreeResponse; GetTreeRequestTask polls it without a lock and
     * waits while it is true.
     */
    protected boolean processingGetTreeResponse = false; // not synchronized on tree
    /**
     * Lets start and stop each do their work once per cycle.
     */
    protected boolean started = false;
    protected boolean initialized = false;

    /**
     * True for processes that apply incoming tree content, false for producers that only publish
     * and answer get-tree requests; updateMembership publishes the opposite value as
     * ODC_PUBLISHER_ONLY.
     */
    protected boolean consumer = false;

    /**
     * True from the scheduling of a GetTreeRequestTask until perhapsSendGetTreeRequestNow runs and
     * clears it on each of its exits, so at most one such task is pending.
     */
    private boolean perhapsSendGetTreeRequestScheduled = false;
    private WsGroupMember getTreeRequestOutstandingTo = null; // which member we asked for a tree
    /**
     * Timeout task for the outstanding request; cancelled when a response or a leave from that
     * member is handled.
     */
    private GetTreeResponseTimeoutTask getTreeRequestOutstandingTimeoutTask = null;
    private final Random random = new Random();
    /**
     * False until the initial contribution has been broadcast, or true at once when the group is
     * disabled; no get-tree request is scheduled while it is false.
     */
    protected boolean ready;

    /**
     * Names of members whose get-tree request timed out; findPreferredNonContributingMember skips
     * them, and any later message from such a member removes it from the set.
     */
    private final Set nonResponsiveMembers = java.util.Collections.synchronizedSet(new HashSet()); // members we didn't hear from

    /**
     * Filled by handleGetTreeResponse when a response lists a stale or unknown contributor; these
     * senders are skipped until no other candidate remains, and then the set is cleared.
     */
    private final Set<String> responseRejectedMembers = java.util.Collections.synchronizedSet(new HashSet<String>()); // members we heard from, but we couldn't use a tree response from them

    // Need to synchronize externally on leftGroupTimerMap to process this map.
    protected final Map leftGroupTimerMap = java.util.Collections.synchronizedMap(new HashMap());
    //needTreeResponse is synchronized in itself
    private final Map needTreeResponse = java.util.Collections.synchronizedMap(new HashMap());
    /**
     * Member name to the time in ms at which its joined message was handled, removed again on
     * leave; left-group tasks stop rescheduling when the name is present, and getMemberJoinTime
     * reads it.
     */
    protected Map memberJoinTimeMap = java.util.Collections.synchronizedMap(new HashMap());
    /**
     * Members seen in a non-initial tree change before they were contributors, each kept with that
     * message's generation; a get-tree response that lists such a member at a lower generation is
     * rejected.
     */
    private final Map suspectedMembers = java.util.Collections.synchronizedMap(new HashMap()); // utilizes "tree" as parent object's lock
    /**
     * Time at which start ran, compared with STARTUP_PERIOD to decide whether a new member's
     * get-tree request gets extra delay.
     */
    private long startupTime;

    /**
     * Becomes true in broadcastInitialContribution; read and written only while holding the
     * queue's lock.
     */
    private boolean sentInitialBroadcast = false;
    // all of below is synchronized on queuedPreInitialBroadcastMessages
    private List queuedPreInitialBroadcastMessages = new LinkedList();

    /**
     * Filled from the comma-separated ODCGetTreeRequestPreferredMembers property; each lookup
     * polls names off the front, and the list becomes null once it runs out.
     */
    private LinkedList forcedPreferredMembers = null; // hack for testing - use forced tree requester
    /**
     * Cells reported as newly linked by p2pBridgingChanged; the first joining member from such a
     * cell removes the entry and gets the longer new-cell request delay.
     */
    private Set<String> newLinkedCells = new HashSet<String>();

    /**
     * Class name set through setOdcGroupClass; getInstance tries to construct that subclass on its
     * first call.
     */
    protected static String odcGroupClass = null;
    /**
     * Single instance returned by getInstance; built once and then reused, whatever tree later
     * callers pass.
     */
    protected static ODCGroup _odcGroup = null;

    /**
     * Recipient of the last get-tree request; asking the same member again delays the send by
     * TREE_REQUEST_RESEND_DELAY.
     */
    protected WsGroupMember lastTreeRequestMember = null;

    /**
     * Lowest MEMBER_VERSION among the other members, as computed by setGroupVersion and shared by
     * every instance; below 4, incoming tree XML is read as a serialized string and from 4 on as
     * gzip data, and below 2 initial contributions carry an event array.
     */
    public static int groupVersion = 4;
    /**
     * Version this process advertises as MEMBER_VERSION from the constructor.
     */
    public static final int memberVersion = 4;

    /**
     * Returns the process-wide instance, building it on the first call. A class set through
     * setOdcGroupClass is loaded with Class.forName and needs a public constructor taking an
     * ODCTree, since getConstructor finds only public constructors; if that fails, a plain
     * ODCGroup is built instead. The null check and the assignment hold no lock.
     */
    public static ODCGroup getInstance(ODCTree tree) {
        try {
            if (_odcGroup == null) {
                if (odcGroupClass != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Loading " + odcGroupClass);
                    try {
                        _odcGroup = (ODCGroup) Class.forName(odcGroupClass).getConstructor(
                                                                                           new Class[] { ODCTree.class }).newInstance(new Object[] {
                                                                                                                                                    tree });
                    } catch (Throwable t) {
                        // The load failure is traced only when debug is enabled; the fallback
                        // below then builds a plain ODCGroup.
                        if (tc.isDebugEnabled())
                            TrUtil.warning(t, tree + "", "getInstance", tc);
                    }
                }

                if (_odcGroup == null) {
                    _odcGroup = new ODCGroup(tree);
                }
            }

            return _odcGroup;
        } catch (Exception e) {
            // Exceptions from the plain constructor surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    protected ODCGroup(ODCTree tree) throws Exception {
        this(tree, false);
    }

    /**
     * Reads the forced member list and the response timeout, publishes MEMBER_VERSION and
     * MEMBER_STARTUP_TIME for other members to read, and fixes the role: proxies and standalone
     * middleware agents are always consumers.
     */
    protected ODCGroup(ODCTree tree, boolean isStandaloneMiddlewareAgent) throws Exception {

        String preferredMembers = System.getProperty("ODCGetTreeRequestPreferredMembers");
        if (preferredMembers != null) {
            // Example: a value of "A,B" gives the list [A, B], which
            // findPreferredNonContributingMember drains from the front.
            forcedPreferredMembers = new LinkedList<String>(Arrays.asList(preferredMembers.split(",")));
        }

        if (Util.isProxy()) {
            GET_TREE_RESPONSE_TIMEOUT = Long.parseLong(System.getProperty("ODCResponseTimeout", "5000")); // ms, give an almost immediate feedback for proxy processes
        } else {
            GET_TREE_RESPONSE_TIMEOUT = Long.parseLong(System.getProperty("ODCResponseTimeout", "60000")); // ms, wait 60 seconds for any given tree requestee to respond
        }

        WsLocalProcessProperties.getPropertiesMap().put("MEMBER_VERSION", memberVersion + "");
        // Other members compare this value across a leave and rejoin of this process to tell a
        // restart from a network glitch.
        WsLocalProcessProperties.getPropertiesMap().put("MEMBER_STARTUP_TIME", System.currentTimeMillis() + "");

        this.tree = (ODCTreeImpl) tree; // the tree is synchronized in itself
        this.odc = ODCHelper.getInstance();
        // a disabled group is ready right away
        this.ready = !isEnabled();
        this.isStandaloneMiddlewareAgent = isStandaloneMiddlewareAgent;
        this.consumer = (Util.isProxy() || isStandaloneMiddlewareAgent);
    }

    /**
     * Evaluated on each call rather than cached. It returns false when ODCGroup.disabled is true,
     * when ODC.BBEnabled is not true, when running standalone, or on a z/OS servant or CRA JVM.
     */
    public boolean isEnabled() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "isEnabled");
        }

        // System property to disable
        if (Boolean.valueOf(System.getProperty("ODCGroup.disabled", "false"))) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "ODCGroup disabled by 'ODCGroup.disabled=true' system property");
            }
            return false;
        }

        // "ODC.BBEnabled" property can also disable the group
        String bbEnabled = System.getProperty("ODC.BBEnabled", "true");
        // Boolean.valueOf gives false for any value other than true, ignoring case, so every other
        // value of the property disables the group.
        if (!java.lang.Boolean.valueOf(bbEnabled)) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "ODCGroup disabled by 'ODC.BBEnabled' system property, value=" + bbEnabled);
            }
            return false;
        }

        // Disable when running in standalone
        if (Util.isStandAlone()) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "ODCGroup disabled in standalone");
            }
            return false;
        }

        // Disable when running on zOS as a servant or CRA
        PlatformHelper platformHelper = PlatformHelperFactory.getPlatformHelper();
        boolean isZOSServantOrCRA = platformHelper.isZOS() && (platformHelper.isServantJvm() || platformHelper.isCRAJvm());
        if (isZOSServantOrCRA) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "ODCGroup disabled in ZOS servant and CRA");
            }
            return false;
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "isEnabled - true");
        }

        return true;
    }

    public String getName() {
        return tree.getName();
    }

    public ODCTree getTree() {
        return tree;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Joins the WsGroup once per start and stop cycle. Self is registered as a contributor before
     * listening starts, and the listener is added before group.start, so it is in place when the
     * group begins delivering; updateMembership then publishes the role.
     */
    public void start() throws Exception {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "starting ODCGroup for " + tree.getName());
        }

        // some common cases of disabled state
        if (!isEnabled()) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "ODCGroup is disabled");
            }
            return;
        }

        if (started) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "already started ODCGroup for " + tree.getName());
            }
            return;
        }

        // Start of the startup window that perhapsSendGetTreeRequest measures against.
        startupTime = System.currentTimeMillis();
        started = true;
        WsLocalProcessProperties.getPropertiesMap().put("ODC_PUBLISHER_ONLY", consumer + "");

        /*
         * Publish the current group version during the start-up phase
         */
        WsLocalProcessProperties.getPropertiesMap().put("GROUP_VERSION", new Integer(groupVersion));

        // Example: a tree named myTree uses the group odc.myTree.
        group = WsGroupManagerFactory.getManager().getGroup("odc." + tree.getName());
        // Starts at generation 0; each outgoing tree change increments it, and receivers apply
        // only the next number in sequence.
        self = new ODCGroupMember(group.getSelf().getName(), 0, getName());

        // Until a tree response arrives, this process lists only itself as a contributor.
        WsLocalProcessProperties.getPropertiesMap().put("CONTRIBUTORS", self.getName());
        tree.addContributor(self);

        group.addListener(this);
        group.start();
        updateMembership();

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "started ODCGroup for " + tree.getName());
        }
    }

    /**
     * Undoes start: stops listening to the tree when initialized is set, leaves the group, drops
     * all contributors and replaces the shared timer. The cancel discards every pending task,
     * including left-group and get-tree tasks.
     */
    public void stop() throws Exception {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "stopping ODCGroup for " + tree.getName());
        }

        // some common cases of disabled state
        if (!isEnabled()) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "ODCGroup is disabled");
            }
            return;
        }

        if (!started) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "already stopped ODCGroup for " + tree.getName());
            }
            return;
        }

        if (initialized) {
            tree.removeListener(this);
        }

        if (group != null) {
            group.removeListener(this);
            group.stop();
        }

        tree.clearContributors();
        started = false;
        timer.cancel();
        // a cancelled timer takes no more tasks: a later start schedules on a new one
        timer = new java.util.Timer(true);

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "stopped ODCGroup for " + tree.getName());
        }
    }

    /**
     * Handles the group-ready message, which onMessage lets through even before the initial
     * broadcast: it registers for bridging changes and schedules the initial contribution that
     * will release the queued messages.
     */
    protected void handleGroupIsReadyMessage() throws Exception {

        P2PBridgeHelper.addP2PBridgeListener(this);
        scheduleInitialContribution();
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "handleGroupIsReadyMessage - initialized=" + initialized);
        }
    }

    public boolean isConsumer() {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "isConsumer - " + consumer);
        }

        return this.consumer;
    }

    /**
     * Allows only the switch from producer to consumer; a consumer stays one. Example:
     * setConsumer(true) on a producer sets the flag and calls updateMembership, which may schedule
     * a get-tree request, and a later setConsumer(false) returns without a change.
     */
    public void setConsumer(boolean consumer) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setConsumer - " + consumer);

        if (!isEnabled()) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "setConsumer - not enabled");
            return;
        }

        if (this.consumer == consumer) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "setConsumer - no change");
            return;
        }

        if (this.consumer) { // if we were previously a consumer, we must stay a consumer
            if (tc.isEntryEnabled())
                Tr.exit(tc, "setConsumer - once a consumer always a consumer");
            return;
        }

        this.consumer = consumer;
        updateMembership();

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "setConsumer - changed");
        }
    }

    /**
     * Publishes the role and GROUP_VERSION in the local process properties and pushes them to the
     * group; as a consumer it also asks perhapsSendGetTreeRequest whether a tree must be fetched.
     * Errors are logged, and the consumer value is still returned.
     */
    private boolean updateMembership() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateMembership");

        // Snapshot, so that the branch taken and the returned value agree.
        boolean consuming = consumer;

        try {

            if (consuming) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "updateMembership: start consuming");

                WsLocalProcessProperties.getPropertiesMap().put("ODC_PUBLISHER_ONLY", "false");
                WsLocalProcessProperties.getPropertiesMap().put("GROUP_VERSION", new Integer(groupVersion));

                if (group != null) {
                    group.updateMemberShip();
                    perhapsSendGetTreeRequest(false);
                }
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "updateMembership: stop consuming");

                WsLocalProcessProperties.getPropertiesMap().put("ODC_PUBLISHER_ONLY", "true");
                WsLocalProcessProperties.getPropertiesMap().put("GROUP_VERSION", new Integer(groupVersion));

                if (group != null) {
                    group.updateMemberShip();
                }
            }

        } catch (Exception e) {
            TrUtil.error(e, this, "updateMembership", tc);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateMembership - consumer=" + consuming);

        return consuming;
    }

    /**
     * A null array here means no filtering, so handleEvents receives every event type.
     */
    public ODCEventType[] interestEventTypes() {
        return null; // see all events
    }

    /**
     * Called with the events of a committed local transaction and forwards only those other
     * members need. Property sets go out only for global properties, node and edge changes only
     * when they are not local, and every other event type always. An edge delete is then dropped
     * when one of its end nodes is deleted and not re-added in the same batch. Example: deleting
     * node /x and the edge from /x to /y sends only the node delete; if /x was also added in the
     * batch, the edge delete is kept.
     */
    public void handleEvents(ODCEvent[] events) throws Exception {
        if (tc.isDebugEnabled())
            Tr.entry(tc, "handleEvents");

        // there may not be any events in some instances
        if (events.length == 0) {
            if (tc.isDebugEnabled())
                Tr.exit(tc, "handleEvents - none");
            return;
        }

        // if we don't know the local tx name, we're ignoring local changes
        if (tree.getLocalTransactionName() == null) {
            if (tc.isDebugEnabled())
                Tr.exit(tc, "handleEvents - ignore");
            return;
        }

        // Check the incoming events to see if we should broadcast
        // We always exclude local events, and only include global properties.
        ArrayList eventsToBroadcast = new ArrayList();
        // We also keep a map of add/delete node events for redundancy-checking
        HashMap deletedNodes = new HashMap();
        // Keyed by node path; only the presence of a key is checked later.
        HashMap addedNodes = new HashMap();
        ArrayList edgeDeletes = new ArrayList();

        for (ODCEvent event : events) {
            if (event instanceof ODCEventSetProperty) {
                if (((ODCEventSetPropertyImpl) event).getPropertyDescriptor().isGlobal()) {
                    eventsToBroadcast.add(event);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not broadcasting non-global event: " + event);
                }
            } else if (event instanceof ODCEventNodeChange) {
                ODCEventNodeChangeImpl nce = (ODCEventNodeChangeImpl) event;
                if (nce.isLocal() == false) {
                    eventsToBroadcast.add(event);
                    if (nce.isAdd())
                        addedNodes.put(nce.getNode().getPath(), nce);
                    else
                        deletedNodes.put(nce.getNode().getPath(), nce);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not broadcasting local node change: " + event);
                }
            } else if (event instanceof ODCEventEdgeChange) {
                ODCEventEdgeChangeImpl nce = (ODCEventEdgeChangeImpl) event;
                if (nce.isLocal() == false) {
                    eventsToBroadcast.add(event);
                    // We only care about edge delete events here
                    if (!nce.isAdd())
                        // The add/delete node maps are complete before the
                        // edge deletes are checked, so we'll have
                        // enough information to determine if the edge
                        // delete is redundant
                        edgeDeletes.add(event);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not broadcasting local edge change: " + event);
                }
            }

            else {
                // keep any other events in the list
                eventsToBroadcast.add(event);
            }
        }

        // Drop edge deletes whose source or destination node
        // was deleted (and not added) in the same transaction
        for (int i = 0; i < edgeDeletes.size(); i++) {
            boolean removeResult;
            ODCEventEdgeChangeImpl ee = (ODCEventEdgeChangeImpl) edgeDeletes.get(i);
            String srcPath = ee.getSrcNode().getPath();
            String dstPath = ee.getDstNode().getPath();
            // The edge delete is kept when the node was also re-added in this batch.
            if ((addedNodes.get(srcPath) == null && deletedNodes.get(srcPath) != null)
                || (addedNodes.get(dstPath) == null && deletedNodes.get(dstPath) != null)) {
                removeResult = eventsToBroadcast.remove(ee);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "not broadcasting redundant edge delete event: " + ee + " result=" + removeResult);
            }
        }

        // The events stay in input order, minus the ones that were dropped.
        ODCEvent[] remainingEvents = (ODCEvent[]) eventsToBroadcast.toArray(new ODCEvent[0]);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "remaining event length= " + remainingEvents.length);

        if (remainingEvents.length != 0) {
            // Each broadcast carries the next generation number of self.
            broadcastTreeChangeMessage(remainingEvents);
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "no events left in array, not broadcasting");
        }
    }

    /**
     * Single-event form, wrapped in an array so the same filtering applies.
     */
    public void handleEvent(ODCEvent event) throws Exception {
        handleEvents(new ODCEvent[] { event });
    }

    /**
     * Timer task scheduled by scheduleInitialContribution; it runs broadcastInitialContribution on
     * the timer thread.
     */
    protected class InitialContributionTask extends java.util.TimerTask {
        public InitialContributionTask() {
        }

        public void run() {
            broadcastInitialContribution();
        }
    }

    /**
     * Timer task scheduled by perhapsSendGetTreeRequest; it makes the actual member choice and
     * send through perhapsSendGetTreeRequestNow.
     */
    protected class GetTreeRequestTask extends java.util.TimerTask {
        public GetTreeRequestTask() {
        }

        public void run() {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "running GetTreeRequestTask.run");

            // we need to delay running if we are currently processing a
            // getTreeResponse message
            while (processingGetTreeResponse) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "processing getTreeResponse");
                try {
                    // The flag is polled every GET_TREE_RESPONSE_DELAY ms, 10000 by default;
                    // java.util.Timer runs all its tasks on one thread, so other tasks on the
                    // shared timer wait meanwhile.
                    Thread.sleep(GET_TREE_RESPONSE_DELAY);
                } catch (InterruptedException ex) {
                }
            }
            perhapsSendGetTreeRequestNow();
        }
    }

    /**
     * Fires GET_TREE_RESPONSE_TIMEOUT ms, plus any resend delay, after a request is set up. It
     * acts only if the request is still outstanding to a member of the same name; otherwise a
     * response or a leave has already cleared it.
     */
    protected class GetTreeResponseTimeoutTask extends java.util.TimerTask {

        private final WsGroupMember member;

        public GetTreeResponseTimeoutTask(WsGroupMember member) {
            this.member = member;
        }

        public void run() {
            synchronized (treeResponseTimeoutLock) {
                // we were waiting for a getTreeResponse message from this member and we never heard from it.
                if (getTreeRequestOutstandingTo != null && getTreeRequestOutstandingTo.getName().equals(member.getName())) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "GetTreeResponseTimeoutTask: never heard from " + member);
                    getTreeRequestOutstandingTo = null;
                    getTreeRequestOutstandingTimeoutTask = null;
                    // Skipped by findPreferredNonContributingMember until this member sends any
                    // message again.
                    nonResponsiveMembers.add(member.getName());
                    // Called while holding treeResponseTimeoutLock, and it takes the tree lock
                    // inside, so the lock order here is treeResponseTimeoutLock, then tree.
                    perhapsSendGetTreeRequest(false); // select another member to send a getTree request to
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "GetTreeResponseTimeoutTask: response previously received from " + member);
                    // nothing to do here since we already received a response
                }
            }
        }
    }

    /**
     * Sends the get-tree request on the timer thread, possibly after the resend delay. A send
     * failure is only logged; the timeout task scheduled with it still fires and moves on to
     * another member.
     */
    protected class ActualSendTreeRequestTask extends java.util.TimerTask {

        WsGroupMember member = null;

        public ActualSendTreeRequestTask(WsGroupMember m) {
            this.member = m;
        }

        public void run() {
            try {
                if (tc.isEntryEnabled())
                    Tr.entry(tc, "ActualSendTreeRequestTask.run() for member " + member.getName());

                member.sendMessage(ODCMessage.GET_TREE_REQUEST);

                if (tc.isEntryEnabled())
                    Tr.exit(tc, "ActualSendTreeRequestTask.run() for member " + member.getName());

            } catch (Throwable t) {
                TrUtil.warning(t, this, "SendGetTreeRequestFailure", tc);
            }
        }
    }

    /**
     * Runs when a member that left has not rejoined within its grace period. The task is live only
     * while leftGroupTimerMap maps the member name to this exact task, so removing or replacing
     * that entry is how other code cancels it. Depending on the process type it either marks the
     * member down or, while the member still answers on TCP, schedules a fresh copy of itself.
     */
    protected class HandleLeftGroupTask extends java.util.TimerTask {

        private final WsMessageEnvelope envelope;
        /**
         * MEMBER_STARTUP_TIME that the member advertised when it left, or null; compared on rejoin
         * to detect a restart.
         */
        private final Long startTime;

        public HandleLeftGroupTask(WsMessageEnvelope envelope, Long startTime) {
            this.envelope = envelope;
            this.startTime = startTime;
        }

        public void run() {
            try {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "running HandleLeftGroupTask for " + envelope.getSender());

                // since we keep a (synchronized) map, we can check at any time to see if we've been canceled
                if (leftGroupTimerMap.remove(envelope.getSender().getName()) == this) {

                    // In a proxy, a member that still accepts TCP connections, which is tried only
                    // for application servers and deployment managers, is checked again every
                    // LEFT_GROUP_HEARTBEAT ms instead of being marked down.
                    if (Util.isProxy() && canConnectToMember(envelope.getSender().getName())) {
                        // A recorded join time means the member has rejoined, so nothing is
                        // rescheduled; the removal above has already ended this task.
                        if (memberJoinTimeMap.containsKey(envelope.getSender().getName())) {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "running in proxy and process is reachable but is also in memberJoinTimeMap: not rescheduling LeftGroupTask");
                        } else {
                            HandleLeftGroupTask newTask = new HandleLeftGroupTask(envelope, startTime);
                            leftGroupTimerMap.put(envelope.getSender().getName(), newTask);
                            timer.schedule(newTask, LEFT_GROUP_HEARTBEAT);
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "running in proxy and process is reachable: rescheduled LeftGroupTask for " + LEFT_GROUP_HEARTBEAT);
                        }
                    } else if (Util.isDmgr() || Util.isNodeAgent()) {
                        // Deployment manager and node agent processes look the member up in the
                        // tree and give NODE_AGENT and XDAGENT members connection checks; other
                        // members are marked down without them.
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "running in dmgr or NA process");
                        // For agent processes, check whether the process can still be
                        // reached before marking it down.
                        ODCNode member = getODCNodeFromGroupMemberName(envelope.getSender().getName());

                        if (member != null) {
                            String memberType = (String) member.getProperty(odc.serverType);
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "member type is " + memberType);
                            if ("NODE_AGENT".equals(memberType) || "XDAGENT".equals(memberType)) {
                                // Passing true skips the server-type check, so the transports of
                                // agents are tried as well.
                                if (canConnectToMember(member, true)) {
                                    if (memberJoinTimeMap.containsKey(envelope.getSender().getName())) {
                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "agent process is reachable but is also in memberJoinTimeMap: not rescheduling LeftGroupTask");
                                    } else {
                                        HandleLeftGroupTask newTask = new HandleLeftGroupTask(envelope, startTime);
                                        leftGroupTimerMap.put(envelope.getSender().getName(), newTask);
                                        // Retry while the agent still answers: 45000 +
                                        // nextInt(15000) gives 45000 to 59999 ms with the
                                        // defaults.
                                        long delay = AGENT_LEFT_FOREIGN_RETRY + random.nextInt(AGENT_LEFT_GROUP_DELAY);

                                        timer.schedule(newTask, delay);
                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "agent process is reachable: rescheduled LeftGroupTask for " + delay);
                                    }
                                } else {
                                    // A member the tree already shows as STOPPED is not marked
                                    // down again, but the check of its node's servers below still
                                    // runs.
                                    if ("STOPPED".equals(member.getProperty(odc.serverState))) {
                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "server is already stopped: " + member.getLongName());
                                    } else {
                                        handleLeftGroupMessage(envelope);
                                    }

                                    // When an agent becomes unreachable, check the started servers
                                    // on its node and mark down those that can't be reached.
                                    ODCNode[] foreignServerChildren;
                                    // The tree lock is held only while reading the children; the
                                    // connection attempts below run outside it.
                                    synchronized (tree) {
                                        // The result may be null, which skips the foreign server
                                        // check.
                                        foreignServerChildren = Util.getForeignServerChildren(member.getParent(odc.node), "STARTED");
                                    }

                                    if (foreignServerChildren != null && FOREIGN_CONNECT_RETRY_COUNT > 0) {
                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "initial foreign server state check");
                                        Set foreignServers = new HashSet();
                                        for (ODCNode foreignServer : foreignServerChildren) {
                                            if (!canConnectToMember(foreignServer, true)) {
                                                foreignServers.add(foreignServer);
                                            }
                                        }

                                        // Recheck the unreachable servers, dropping any that
                                        // became reachable
                                        for (int i = 1; i < FOREIGN_CONNECT_RETRY_COUNT; i++) {
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "foreign server state retry check " + i);
                                            // Each extra pass keeps only the servers that are
                                            // still unreachable. Example: with the default count
                                            // of 2, a server that fails the first pass but
                                            // connects in the second is not marked down.
                                            Set foreignServersReachable = new HashSet();
                                            for (ODCNode foreignServer : (Set<ODCNode>) foreignServers) {
                                                if (canConnectToMember(foreignServer, true)) {
                                                    foreignServersReachable.add(foreignServer);
                                                }
                                            }
                                            // Removing after the pass, not during it, avoids
                                            // changing the set while it is iterated.
                                            foreignServers.removeAll(foreignServersReachable);
                                        }

                                        if (foreignServers.size() > 0) {
                                            synchronized (tree) {
                                                // One transaction for all unreachable servers,
                                                // rolled back as a whole on any failure.
                                                tree.beginTransaction("markForeignServersDown", true);
                                                try {
                                                    for (ODCNode foreignServer : (Set<ODCNode>) foreignServers) {
                                                        markServerDown(foreignServer, odc);
                                                    }
                                                    tree.commitTransaction();
                                                } catch (Throwable t) {
                                                    if (tc.isDebugEnabled())
                                                        t.printStackTrace(System.out);
                                                    tree.rollbackTransaction();
                                                }
                                            }
                                        }

                                        // reschedule if some of the foreign servers are still reachable
                                        if (foreignServers.size() != foreignServerChildren.length) {
                                            // Example: of 3 started servers, 2 stay unreachable;
                                            // they are marked down and, since 2 differs from 3,
                                            // the task is rescheduled to keep watching the third.
                                            HandleLeftGroupTask newTask = new HandleLeftGroupTask(envelope, startTime);
                                            leftGroupTimerMap.put(envelope.getSender().getName(), newTask);

                                            long delay = AGENT_LEFT_FOREIGN_RETRY + random.nextInt(AGENT_LEFT_GROUP_DELAY);
                                            timer.schedule(newTask, delay);
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "some foreign servers are reachable continue to monitor their state: rescheduled LeftGroupTask for " + delay);
                                        } else {
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "all foreign servers have been marked down");
                                        }
                                    }
                                }
                            } else {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "member is not an agent process - handleLeftGroupMessage without connectivity checks");
                                // Servers other than agents are marked down without any connection
                                // check.
                                handleLeftGroupMessage(envelope);
                            }
                        } else {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "unable to locate member in current tree: NOP");
                        }
                    } else {
                        // this will simply mark it down locally without communicating with the dmgr.
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "mark member down locally");
                        handleLeftGroupMessage(envelope);
                    }
                } else {
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "task was already removed from map, exiting task");
                    }
                }
            } catch (Exception e) {
                // Any failure ends this run; if it came before a reschedule, the map entry is
                // already gone, and the member gets no further check unless it leaves again.
                TrUtil.warning(e, this, "HandleLeftGroupTask", tc);
            }

            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exiting HandleLeftGroupTask for " + envelope.getSender());
            }

        }

        /**
         * Read on rejoin to compare with the member's current MEMBER_STARTUP_TIME.
         */
        public Long getMemberStartTime() {
            return this.startTime;
        }

    }

    /**
     * Handles every message type for a consumer: tree changes, get-tree requests and responses are
     * applied or answered, and joins and leaves drive the left-group grace period. Any message
     * from a member first clears its non-responsive mark, so the member becomes a request
     * candidate again.
     */
    public void consumerOnMessage(WsMessageEnvelope envelope) throws Exception {

        Object message = envelope.getMessage();
        WsGroupMember sender = envelope.getSender();

        if (nonResponsiveMembers.remove(sender.getName())) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, sender + " is no longer marked non-responsive");
            }
        }

        if (message instanceof ODCMessageTreeChange) {
            handleTreeChangeMessage(envelope);
        } else if (message instanceof ODCMessageGetTreeRequest) {
            handleGetTreeRequest(envelope);
        } else if (message instanceof ODCMessageGetTreeResponse) {
            handleGetTreeResponse(envelope);
        } else if (message instanceof WsMessageGroupIsReady) {
            handleGroupIsReadyMessage();
        } else if (message instanceof WsMessageJoinedGroup) {
            // Recorded before the pending task is checked, so a left-group task that runs later
            // sees the rejoin.
            memberJoinTimeMap.put(envelope.getSender().getName(), new Long(System.currentTimeMillis()));
            // Removing the entry makes any run of that task exit, and cancel below stops the timer
            // from firing it.
            HandleLeftGroupTask leftGroupTask = (HandleLeftGroupTask) leftGroupTimerMap.remove(envelope.getSender().getName());
            if (leftGroupTask != null) {
                //Member left and rejoined within grace period, we still need to examine whether it was an application server bounce
                leftGroupTask.cancel();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "canceled LeftGroupTask for " + envelope.getSender());

                String newStartString = (String) envelope.getSender().getMap().get("MEMBER_STARTUP_TIME");
                Long newStartTime = null;
                if (newStartString != null) {
                    newStartTime = new Long(newStartString);
                }

                Long oldStartTime = leftGroupTask.getMemberStartTime();

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Old start time=" + oldStartTime + ", new start time=" + newStartTime);

                // Example: the member left advertising start time 1000 and rejoins with 2000, so
                // it is marked down and then handled as a fresh join that may lead to a get-tree
                // request; equal or missing times leave the tree as it is.
                if (oldStartTime != null && newStartTime != null && !newStartTime.equals(oldStartTime)) {
                    //We have a different start time - treat as though member restarted and took a new Synch
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Treating member as though it restarted - marking down and requesting new tree");
                    handleLeftGroupMessage(envelope);
                    handleJoinedGroupMessage(envelope);
                }

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Treating member as though it left/returned due to network glitch, taking no action");

            } else {
                handleJoinedGroupMessage(envelope);
            }
        } else if (message instanceof WsMessageLeftGroup) {
            memberJoinTimeMap.remove(envelope.getSender().getName());
            // Member names have the form cell\node\server with single backslashes; the regex
            // "\\\\" matches one backslash, so index 0 is the cell.
            String memberCellName = envelope.getSender().getName().split("\\\\")[0];
            boolean isConnectedToCell = Util.connectedToCell(memberCellName);
            // A leave from a cell that is no longer bridged is handled at once, and the cell's
            // subtree is removed if all its servers are now stopped.
            if (!isConnectedToCell) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Member's cell (" + memberCellName + ") is no longer considered bridged, so removing from group immediately");
                handleLeftGroupMessage(envelope);
                removeCell(memberCellName);
            } else if (isMemberStopping(envelope.getSender())) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Member is stopping already, so removing from group immediately");
                // A member that the tree already shows as STOPPING or STOPPED gets no grace
                // period.
                handleLeftGroupMessage(envelope);
                if (!isConnectedToCell) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Member's cell (" + memberCellName + ") is no longer considered bridged");
                    removeCell(memberCellName);
                }
            } else {
                // Only one pending task per member; a repeated leave keeps the first task and its
                // timing.
                if (!leftGroupTimerMap.containsKey(envelope.getSender().getName())) {
                    // Defaults: 165000 ms for servers, and 15000 to 19999 ms for NODE_AGENT and
                    // XDAGENT members.
                    long delay = LEFT_GROUP_DELAY;

                    String memberName = envelope.getSender().getName();
                    ODCNode member = getODCNodeFromGroupMemberName(memberName);
                    if (member != null) {
                        String memberType = (String) member.getProperty(odc.serverType);
                        if ("NODE_AGENT".equals(memberType) || "XDAGENT".equals(memberType)) {
                            delay = AGENT_LEFT_GROUP_DELAY + random.nextInt(AGENT_LEFT_GROUP_RAND);
                        }
                    }

                    // The start time is captured now so that a later rejoin can be compared
                    // against it.
                    Long startTime = null;
                    String startTimeString = (String) envelope.getSender().getMap().get("MEMBER_STARTUP_TIME");
                    if (startTimeString != null) {
                        startTime = new Long(startTimeString);
                    }

                    HandleLeftGroupTask leftGroupTask = new HandleLeftGroupTask(envelope, startTime);
                    leftGroupTimerMap.put(memberName, leftGroupTask);
                    timer.schedule(leftGroupTask, delay);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "scheduled LeftGroupTask for " + envelope.getSender() + " for " + delay + " in future");
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "LeftGroupTask already scheduled for " + envelope.getSender());
                }
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "WARNING: ignoring unknown message type: " + message.getClass().getName());
        }

    }

    /**
     * Producer form of the dispatcher: it answers get-tree requests, schedules the initial
     * contribution on group-ready, and on joins and leaves only updates join times and the group
     * version. Tree content from other members is ignored.
     */
    public void producerOnMessage(WsMessageEnvelope envelope) throws Exception {

        Object message = envelope.getMessage();
        WsGroupMember sender = envelope.getSender();

        if (nonResponsiveMembers.remove(sender.getName())) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, sender + " is no longer marked non-responsive");
            }
        }

        // both consumers and producers must respond to getTreeRequest messages
        if (message instanceof ODCMessageTreeChange) {
            // producers do not process tree changes
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "IGNORE: " + message + " from: " + sender);
            }
        } else if (message instanceof ODCMessageGetTreeRequest) {
            handleGetTreeRequest(envelope);
        } else if (message instanceof ODCMessageGetTreeResponse) {
            // only applications that want to be able to query the tree
            // need process this message
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "IGNORE: " + message + " from: " + sender);
            }
        } else if (message instanceof WsMessageGroupIsReady) {
            handleGroupIsReadyMessage();
        } else if (message instanceof WsMessageJoinedGroup) {
            memberJoinTimeMap.put(envelope.getSender().getName(), new Long(System.currentTimeMillis()));
            setGroupVersion();
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "IGNORE: " + message + " from: " + sender);
            }
        } else if (message instanceof WsMessageLeftGroup) {
            memberJoinTimeMap.remove(envelope.getSender().getName());
            setGroupVersion();
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "IGNORE: " + message + " from: " + sender);
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "WARNING: ignoring unknown message type: " + message.getClass().getName());
        }

    }

    /**
     * Entry point for group messages. Until the initial broadcast is sent, messages are held in
     * arrival order, except the group-ready message, which is processed at once because it
     * schedules that broadcast, and get-tree requests when STARTUP_DROP_TREE_REQUESTS is set,
     * which are dropped. The whole step holds the queue's lock, so the switch to direct processing
     * cannot interleave with queueing.
     */
    public void onMessage(WsMessageEnvelope envelope) throws Exception {

        synchronized (queuedPreInitialBroadcastMessages) {
            if (sentInitialBroadcast) {
                processMessage(envelope);
            } else {
                // Specially check for the "group is ready" message, which
                // is required to add a listener for P2P bridging
                if (envelope.getMessage() instanceof WsMessageGroupIsReady) {
                    processMessage(envelope);
                } else if (STARTUP_DROP_TREE_REQUESTS && envelope.getMessage() instanceof ODCMessageGetTreeRequest) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "haven't bcast initial tree yet, dropping incoming message " + envelope);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "haven't bcast initial tree yet, queuing incoming message " + envelope);
                    queuedPreInitialBroadcastMessages.add(envelope);
                }
            }
        }
    }

    /**
     * Drains the queue in order once sentInitialBroadcast is set; each envelope passes through
     * onMessage again, which now processes it directly. The lock is reentrant, so the nested
     * onMessage call does not block.
     */
    protected void processQueuedMessages() throws Exception {
        synchronized (queuedPreInitialBroadcastMessages) {
            if (queuedPreInitialBroadcastMessages.size() > 0) {
                Iterator it = queuedPreInitialBroadcastMessages.iterator();
                while (it.hasNext()) {
                    WsMessageEnvelope e = (WsMessageEnvelope) it.next();
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "processing queued message: " + e);
                    onMessage(e);
                    it.remove();
                }
            }
        }
    }

    /**
     * The handler is chosen from the role at the time of each message, so a switch to consumer
     * through setConsumer applies from the next message on.
     */
    protected void processMessage(WsMessageEnvelope envelope) throws Exception {
        if (isConsumer()) {
            consumerOnMessage(envelope);
        } else {
            producerOnMessage(envelope);
        }
    }

    /**
     * Sends prebuilt tree XML stamped with the tree's generation number rather than the generation
     * of self.
     */
    protected void broadcastTreeChangeMessage(byte[] xmlByteArray) throws Exception {
        if (group != null) {
            group.broadcastMessage(new ODCMessageTreeChange(getTransactionName(), tree.getGenerationNumber(), xmlByteArray, false));
        }
    }

    /**
     * synchronized keeps the increment and the broadcast together, so two callers cannot send
     * their generation numbers out of order, and receivers apply only the next number in sequence.
     */
    protected synchronized void broadcastTreeChangeMessage(ODCEvent[] events) throws Exception {
        if (group != null) {
            group.broadcastMessage(new ODCMessageTreeChange(getTransactionName(), self.incrementGenerationNumber(), events, false));
        }
    }

    /**
     * Example: a local transaction tx1 becomes "tx1 from " followed by this process's group member
     * name.
     */
    private String getTransactionName() {
        return tree.getLocalTransactionName() + " from " + WsGroupUtil.getMyName();
    }

    /**
     * Names of the current group members, including this process, which other code skips by name;
     * the set is empty when the group is disabled.
     */
    public Set getMemberNames() {

        Set memberNames = new HashSet();

        if (group != null) {
            WsGroupMember[] members = group.getMembers();
            for (int x = 0; x < members.length; x++) {
                memberNames.add(members[x].getName());
            }
        }

        return memberNames;
    }

    /**
     * Returns -1 when no join has been recorded or the member has left since.
     */
    public long getMemberJoinTime(String name) {

        Long joinTime = (Long) memberJoinTimeMap.get(name);
        if (joinTime != null) {
            return joinTime.longValue();
        } else {
            return -1;
        }
    }

    // returns the member to send a getTreeRequest to, preferring the member
    // that would bring in the most new contributors
    protected WsGroupMember findPreferredNonContributingMember(Set alreadyAskedMembersIN) throws Exception {
        // Candidates exclude self, members already tried in this round, non-responsive members and
        // members whose responses were rejected. Local-cell and remote-cell candidates are ranked
        // separately by tree.getNumberOfNewContributors, keeping only the highest count, with at
        // least 1 required; the local list wins whenever it is not empty, and a random member of
        // the winning list is chosen. Example: local counts A=2, B=2, C=1 give the list {A, B},
        // each picked with equal chance. A forced name from the test property overrides both
        // lists.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "findPreferredNonContributingMember");
        if (group == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "findPreferredNonContributingMember - WsGroup disabled");
            return null;
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "my current contributor list: " + tree.getMyContributorList());

        // slightly weight request messages in favor of local cell
        List preferredNonContributorsLocalCell = new ArrayList();
        // Starting at 1 means a member that would add no new contributor is never a candidate.
        int maxPreferredLocalCell = 1;

        List preferredNonContributorsRemoteCells = new ArrayList();
        int maxPreferredRemoteCells = 1;

        String myName = WsGroupUtil.getMyName();
        WsGroupMember allMembers[] = group.getMembers();

        for (int x = 0; x < allMembers.length; x++) {

            WsGroupMember m = allMembers[x];
            String mName = m.getName();

            if (mName.equals(myName)) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "skipping self: " + mName);
            } else if (alreadyAskedMembersIN.contains(m)) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "skipping already tried member: " + m);
            } else if (nonResponsiveMembers.contains(mName)) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "skipping non-responsive member: " + mName);
            } else if (responseRejectedMembers.contains(mName)) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "skipping member due to previously rejected response: " + mName);
            } else {

                int contributorCount = tree.getNumberOfNewContributors(m);

                if (Util.getMyCellName().equals(m.getName().split("\\\\")[0])) {
                    if (contributorCount >= maxPreferredLocalCell) {
                        // A strictly higher count restarts the list; an equal count joins it.
                        if (contributorCount > maxPreferredLocalCell) {
                            maxPreferredLocalCell = contributorCount;
                            preferredNonContributorsLocalCell.clear();
                        }
                        preferredNonContributorsLocalCell.add(m);
                    }
                } else {
                    if (contributorCount >= maxPreferredRemoteCells) {
                        if (contributorCount > maxPreferredRemoteCells) {
                            maxPreferredRemoteCells = contributorCount;
                            preferredNonContributorsRemoteCells.clear();
                        }
                        preferredNonContributorsRemoteCells.add(m);
                    }
                }
            }
        }

        WsGroupMember preferredMember = null;

        // hack for testing - use forced tree requester
        int maxPreferredForcedMember = -1;
        WsGroupMember preferredForcedMember = null;
        if (forcedPreferredMembers != null) {
            String forcedMemberName;
            // Polls until a usable name is found or the list runs out; running out sets the list
            // to null, so later calls skip this block.
            do {
                forcedMemberName = (String) forcedPreferredMembers.poll();
                if (forcedMemberName == null) {
                    forcedPreferredMembers = null;
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "attempting to force usage of: " + forcedMemberName);

                    if (forcedMemberName.equals(myName)) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "skipping self: " + forcedMemberName);
                        forcedMemberName = null;
                    } else if (alreadyAskedMembersIN.contains(forcedMemberName)) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "skipping already tried member: " + forcedMemberName);
                        forcedMemberName = null;
                    } else if (nonResponsiveMembers.contains(forcedMemberName)) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "skipping non-responsive member: " + forcedMemberName);
                        forcedMemberName = null;
                    } else {
                        preferredForcedMember = group.getMember(forcedMemberName);
                        if (preferredForcedMember == null) {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "skipping not a group member: " + forcedMemberName);
                            forcedMemberName = null;
                        } else {
                            // Added to the caller's set so this round does not ask the same member
                            // again.
                            alreadyAskedMembersIN.add(preferredForcedMember);
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "forcing usage of preferredMember: " + preferredForcedMember);
                            maxPreferredForcedMember = tree.getNumberOfNewContributors(preferredForcedMember)
                                                       + 1;
                        }
                    }
                }
            } while (forcedPreferredMembers != null && forcedMemberName == null);

        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "preferred noncontributing count local to cell: " + preferredNonContributorsLocalCell.size() + " : " + maxPreferredLocalCell);
            Tr.debug(tc, "preferred noncontributing count remote cells: " + preferredNonContributorsRemoteCells.size() + " : " + maxPreferredRemoteCells);
            Tr.debug(tc, "preferred noncontributing count forced member: " + maxPreferredForcedMember);
        }

        int potentialNewContributors = maxPreferredForcedMember;
        preferredMember = preferredForcedMember;
        if (preferredMember == null) {
            if (preferredNonContributorsLocalCell.size() > 0) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "preference given to the local cell members");
                potentialNewContributors = maxPreferredLocalCell;
                // Math.random() * size, truncated to int, gives an index from 0 to size - 1.
                preferredMember = (WsGroupMember) preferredNonContributorsLocalCell.get((int) (Math.random() * preferredNonContributorsLocalCell.size()));
            } else if (preferredNonContributorsRemoteCells.size() > 0) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "preference given to remote cell members - NOTE: there should be no viable local cell members");
                potentialNewContributors = maxPreferredRemoteCells;
                preferredMember = (WsGroupMember) preferredNonContributorsRemoteCells.get((int) (Math.random() * preferredNonContributorsRemoteCells.size()));
            } else if (!responseRejectedMembers.isEmpty()) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "no more preferredMembers, retry members with previously rejected responses");
                }
                // When every remaining member was skipped for a rejected response, the set is
                // cleared and the search runs once more, so those members can be tried again.
                responseRejectedMembers.clear();
                preferredMember = findPreferredNonContributingMember(alreadyAskedMembersIN);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "findPreferredNonContributingMember: " + preferredMember + " - potential new contributors: " + potentialNewContributors);
        return preferredMember;

    }

    /**
     * Recomputes the group version and, for a member that is not already a fully current
     * contributor, clears any suspicion and, once ready, schedules a get-tree request. The first
     * member seen from a newly linked cell consumes that cell's entry and gets the new-cell delay
     * instead of the plain new-member delay.
     */
    protected void handleJoinedGroupMessage(WsMessageEnvelope envelope) throws Exception {

        setGroupVersion();

        if (isCurrentlyContributing(envelope.getSender())) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, envelope.getSender() + " is already a contributor; ignore join");
        } else {
            // not a contributor yet
            // if we're not ready, don't do anything with this join message
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, envelope.getSender() + " is not yet a contributor: ready=" + ready);
            }

            // Remove from suspected members, since we know joining members
            // aren't dead.
            suspectedMembers.remove(envelope.getSender().getName());

            if (ready) {
                if (newLinkedCells.remove(envelope.getSender().getName().split("\\\\")[0])) {
                    perhapsSendGetTreeRequest(true, true);
                } else {
                    perhapsSendGetTreeRequest(true);
                }
            }
        }
    }

    /**
     * Sets groupVersion to the lowest MEMBER_VERSION among the other members and republishes it as
     * GROUP_VERSION. A member with no MEMBER_VERSION but an ODC_PUBLISHER_ONLY property forces
     * version 2 at once, and a member with neither counts as 0. Example: other members advertising
     * 4 and 3 give 3; with no other members the result stays Integer.MAX_VALUE. synchronized so
     * that calls on this instance write the static value one at a time.
     */
    public synchronized void setGroupVersion() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setGroupVersion");

        int newGroupVersion = Integer.MAX_VALUE;

        WsGroupMember[] allMembers = group.getMembers();

        for (int x = 0; x < allMembers.length; x++) {
            if (allMembers[x].getName().equals(self.getName())) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Member: " + allMembers[x].getName() + " skipped, self");
                continue;

            }
            Object theObj = allMembers[x].getMap().get("MEMBER_VERSION");
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Member: " + allMembers[x].getName() + " version object=" + theObj);

            int memberVersion = 0;

            if (theObj == null) {
                theObj = allMembers[x].getMap().get("ODC_PUBLISHER_ONLY");

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Member: " + allMembers[x].getName() + " publisher object=" + theObj);

                if (theObj != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Setting ODCGroup Version to: " + 2);
                    groupVersion = 2;
                    WsLocalProcessProperties.getPropertiesMap().put("GROUP_VERSION", new Integer(2));
                    if (tc.isEntryEnabled())
                        Tr.exit(tc, "setGroupVersion: " + groupVersion);
                    return;
                }
            } else {

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Found remote version object=" + theObj);
                // The constructor publishes MEMBER_VERSION as a string, hence the parse.
                memberVersion = Integer.valueOf((String) theObj).intValue();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Using remote version value=" + memberVersion);
            }

            // Only want the minimum version number
            if (memberVersion < newGroupVersion) {
                newGroupVersion = memberVersion;
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Member : " + allMembers[x].getName() + " version=" + memberVersion);

        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Setting ODCGroup Version to: " + newGroupVersion);
        }

        groupVersion = newGroupVersion;
        WsLocalProcessProperties.getPropertiesMap().put("GROUP_VERSION", new Integer(newGroupVersion));
        if (tc.isEntryEnabled())
            Tr.exit(tc, "setGroupVersion: " + groupVersion);
    }

    /**
     * Spreads the initial broadcast over a random delay from 0 up to the bound computed from the
     * group size. Any failure, including random.nextInt rejecting a bound that is not positive, is
     * only logged, and then no initial broadcast is scheduled.
     */
    protected void scheduleInitialContribution() {
        if (group == null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "scheduleInitialContribution: WsGroup disabled");
            return;
        }

        try {
            int groupSize = group.getMembers().length;
            // wait up to INITIAL_DELAY_FACTOR ms per member, capped at INITIAL_DELAY_MAX
            int maxDelay = Math.min(groupSize * INITIAL_DELAY_FACTOR, INITIAL_DELAY_MAX);
            long delay = random.nextInt(maxDelay); // 0 to maxDelay random
            timer.schedule(new InitialContributionTask(), delay);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "scheduled initial contribution broadcast for " + delay + " ms in future");
        } catch (Throwable t) {
            TrUtil.warning(t, this, "scheduleInitialContribution", tc);
        }
    }

    /**
     * Same as the two-argument form with newCell false.
     */
    protected boolean perhapsSendGetTreeRequest(boolean newMember) {
        return perhapsSendGetTreeRequest(newMember, false);
    }

    /**
     * Decides under the tree lock whether a get-tree request is needed and, if so, schedules a
     * GetTreeRequestTask; the member is chosen later, when the task runs. Nothing is scheduled
     * when the group is disabled, not ready or not a consumer, when initialization is complete and
     * no member is marked, when a task is already scheduled, or while a request is outstanding.
     * Returns true only in the already-scheduled and outstanding cases, and false after scheduling
     * a new task.
     */
    protected boolean perhapsSendGetTreeRequest(boolean newMember, boolean newCell) {
        synchronized (tree) {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "perhapsSendGetTreeRequest", new Object[] { newMember, newCell });

            if (!isEnabled()) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequest - not enabled");
                return false;
            }

            // we're not ready to send a getTree request yet
            if (!ready) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequest - not ready");
                return false;
            }

            if (!consumer) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequest - not a consumer");
                return false;
            }

            // if initialization is complete and we don't need any tree responses, we're done
            if (tree.isInitializationCompleteAndNotify(true) && !needTreeResponse()) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequest - have contributions from everyone");
                return false;
            }

            if (perhapsSendGetTreeRequestScheduled) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequest - already scheduled");
                return true;
            }

            if (getTreeRequestOutstandingTo != null) {
                // we already have a request outstanding. we'll do the retry once the
                // getTreeResponse timer task has executed.
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequest - outstanding to " + getTreeRequestOutstandingTo);
                return true;
            }

            try {
                // Example with the defaults: 1 + nextInt(1) = 1 ms. For a new member after the
                // 300000 ms startup window, 180000 ms is added, or 10000 + nextInt(300000) for a
                // member of a newly linked cell.
                long delay = INITIAL_DELAY_MAX + random.nextInt(GET_TREE_REQUEST_DELAY_MAX);
                if (newMember) {
                    if (System.currentTimeMillis() - startupTime > STARTUP_PERIOD) {

                        // a new cell gets its own additional random delay
                        if (newCell) {
                            delay += NEW_CELL_GET_TREE_REQUEST_DELAY_MIN + random.nextInt(NEW_CELL_GET_TREE_REQUEST_DELAY_MAX);
                        } else {
                            delay += NEW_MEMBER_REQUEST_DELAY;
                        }
                    }
                }
                timer.schedule(new GetTreeRequestTask(), delay);
                perhapsSendGetTreeRequestScheduled = true;
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "scheduled GetTreeRequest for " + delay + " ms in future; initialized=" + initialized);
                }
            } catch (Throwable t) {
                // If scheduling throws, the scheduled flag stays false, so a later call can try
                // again.
                TrUtil.warning(t, this, "perhapsSendGetTreeRequestFailure", tc);
                tree.isInitializationCompleteAndNotify(true);
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, "perhapsSendGetTreeRequest - scheduled for future execution");
            return false;
        } // synchronize on tree ends
    }

    /**
     * Runs on the timer thread from GetTreeRequestTask and clears
     * perhapsSendGetTreeRequestScheduled on each exit. Under the tree lock it picks a member
     * through findPreferredNonContributingMember or, failing that, a marked member from
     * needTreeResponse; it records the member as outstanding and schedules both the response
     * timeout and the actual send. When no member is needed or found, it reports initialization as
     * complete.
     */
    public boolean perhapsSendGetTreeRequestNow() {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "perhapsSendGetTreeRequestNow");

        // Members tried during this call; the loop only comes round again after setting up a send
        // fails.
        Set alreadyTriedMembers = new HashSet();

        synchronized (tree) {
            try {

                while (true) {

                    if (getTreeRequestOutstandingTo != null) {
                        // we already have a request outstanding. we'll do the retry once the getTreeResponse timer task has executed.
                        perhapsSendGetTreeRequestScheduled = false;
                        if (tc.isEntryEnabled())
                            Tr.exit(tc, "perhapsSendGetTreeRequestNow - outstanding to " + getTreeRequestOutstandingTo);
                        return true;
                    }

                    // if we have contributions from everyone and don't need any tree responses, we're done
                    if (tree.haveContributionsFromEveryone() && !needTreeResponse()) {
                        perhapsSendGetTreeRequestScheduled = false;
                        if (tc.isEntryEnabled())
                            Tr.exit(tc, "perhapsSendGetTreeRequestNow - have contributions from everyone");
                        return false;
                    }

                    WsGroupMember member = findPreferredNonContributingMember(alreadyTriedMembers); // Finds the highest possible contributor here

                    if (member == null && !needTreeResponse()) { // if all servers are contributing and we don't need any tree responses, we're done
                        tree.isInitializationCompleteAndNotify(true);
                        perhapsSendGetTreeRequestScheduled = false;
                        if (tc.isEntryEnabled())
                            Tr.exit(tc, "perhapsSendGetTreeRequestNow - all members are contributing");
                        return false;
                    }

                    // a tree response is still needed, pick one of the members we need it from
                    if (member == null) {
                        Set needTreeResponseFromServers = needTreeResponse.keySet();
                        Iterator tempIterator = needTreeResponseFromServers.iterator();

                        String tempStr;
                        while (tempIterator.hasNext()) {
                            tempStr = (String) tempIterator.next();

                            if (group != null)
                                member = group.getMember(tempStr);

                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "need a tree response from: " + tempStr + " member object=" + member);

                            // Names that are not current group members are passed over.
                            if (member == null) {
                                if (tc.isEntryEnabled())
                                    Tr.exit(tc, "perhapsSendGetTreeRequestNow - couldn't find member object, ignoring");
                                continue;
                            }

                            // keep looking past self
                            if (member.isSelf()) {
                                continue;
                            }
                            break;
                        }

                        // if we couldn't find any member, we're done
                        if (member == null) {
                            tree.isInitializationCompleteAndNotify(true);
                            perhapsSendGetTreeRequestScheduled = false;
                            if (tc.isEntryEnabled())
                                Tr.exit(tc, "perhapsSendGetTreeRequestNow - all members are contributing");
                            return false;
                        }
                    }

                    try {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "sendGetTreeRequest to " + member);

                        // Set before anything is scheduled, so a concurrent
                        // perhapsSendGetTreeRequest sees the request as outstanding.
                        getTreeRequestOutstandingTo = member;

                        // blast off the request
                        perhapsSendGetTreeRequestScheduled = false;
                        long tempResponseResendDelay = 0;

                        // delay the send if it goes to the same member as last iteration
                        if (lastTreeRequestMember != null && member.getName().equals(lastTreeRequestMember.getName())) {
                            // Example: asking the same member twice in a row delays the send by
                            // 30000 ms and extends the timeout to 90000 ms, or to 35000 ms in a
                            // proxy.
                            tempResponseResendDelay = TREE_REQUEST_RESEND_DELAY;
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "treeRequest recipient same as last iteration, delaying send by " + tempResponseResendDelay / 1000 + " seconds.");
                        }

                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "waiting " + (GET_TREE_RESPONSE_TIMEOUT + tempResponseResendDelay) + " ms for a getTreeResponse from " + member);

                        getTreeRequestOutstandingTimeoutTask = new GetTreeResponseTimeoutTask(member);

                        // set up the timer task before sending the request
                        lastTreeRequestMember = member;
                        timer.schedule(getTreeRequestOutstandingTimeoutTask, GET_TREE_RESPONSE_TIMEOUT + tempResponseResendDelay);

                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "delaying send of tree request for " + tempResponseResendDelay + "ms");

                        timer.schedule(new ActualSendTreeRequestTask(member), tempResponseResendDelay);

                        if (tc.isEntryEnabled())
                            Tr.exit(tc, "perhapsSendGetTreeRequestNow - scheduled");
                        return true;

                    } catch (Throwable t) {
                        // After the failure the loop runs again; getTreeRequestOutstandingTo may
                        // already hold the member, in which case the next pass returns at its
                        // first check.
                        TrUtil.warning(t, this, "GetTreeRequestFailure", tc);
                        perhapsSendGetTreeRequestScheduled = false;
                        tree.isInitializationCompleteAndNotify(true);
                    }
                }
            } catch (Throwable t) {
                TrUtil.warning(t, this, "perhapsSendGetTreeRequestNow", tc);
                tree.isInitializationCompleteAndNotify(true);
                perhapsSendGetTreeRequestScheduled = false;
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "perhapsSendGetTreeRequestNow - failed");
                return false;
            }
        }
    }

    /**
     * Final handling of a member that is gone: marks its server down in the tree, drops it as a
     * contributor and republishes the list, rechecks initialization, saves the tree and recomputes
     * the group version. It then ends any wait for a get-tree response from that member, which may
     * schedule a request to another member.
     */
    protected void handleLeftGroupMessage(WsMessageEnvelope envelope) throws Exception {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleLeftGroupMessage " + envelope);

        WsGroupMember sender = envelope.getSender();

        // mark down in ODC
        markServerDown(sender);
        // remove from local contributor list
        removeCurrentContributor(sender.getName());
        tree.isInitializationCompleteAndNotify(true);
        tree.flushToFile();
        setGroupVersion();
        // if we were waiting for it to send us a getTreeResponse, stop waiting
        finishGetTreeResponse(sender);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleLeftGroupMessage");
    }

    /**
     * Answers a get-tree request, first running every pending left-group task on this thread
     * before its delay ends, so those members are checked or marked down in the tree that is sent
     * back.
     */
    protected void handleGetTreeRequest(WsMessageEnvelope envelope) throws Exception {

        WsGroupMember sender = envelope.getSender();

        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleGetTreeRequest - from " + sender);

        // run all pending left group tasks now
        synchronized (leftGroupTimerMap) {
            // A copy of the values, since each task removes its own entry and may put a
            // replacement while it runs; holding the map's own lock keeps other threads from
            // changing the map meanwhile.
            Object[] leftGroupTasks = leftGroupTimerMap.values().toArray();
            for (int x = 0; x < leftGroupTasks.length; x++) {
                ((HandleLeftGroupTask) leftGroupTasks[x]).run();
            }
        }

        // send a getTreeResponse
        sendGetTreeResponse((ODCMessageGetTreeRequest) envelope.getMessage(), sender);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleGetTreeRequest - from " + sender);
    }

    /**
     * Looks up the member's server node from its cell\node\server name and returns true for a
     * state of STOPPING or STOPPED in any case; it returns false when any part of the path is
     * missing from the tree.
     */
    protected boolean isMemberStopping(WsGroupMember member) throws Exception {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "isMemberStopping " + member);
        }

        String[] names = member.getName().split("\\\\");
        synchronized (tree) {

            ODCNode cell = tree.getRoot().getNode(odc.cell, names[0]);
            if (cell == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "cell '" + names[0] + "' not found");
                }
                return false;
            }

            ODCNode node = cell.getNode(odc.node, names[1]);
            if (node == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "node '" + names[1] + "' not found");
                }
                return false;
            }

            ODCNode server = node.getNode(odc.server, names[2]);
            if (server == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "server '" + names[2] + "' not found");
                }
                return false;
            }

            String state = (String) server.getProperty(odc.serverState);
            if ("STOPPING".equalsIgnoreCase(state) ||
                "STOPPED".equalsIgnoreCase(state)) {
                if (tc.isEntryEnabled()) {
                    Tr.exit(tc, "isMemberStopping - true");
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Builds the response under the tree lock, so the contributor map, generation number and
     * content form one snapshot, then sends it outside the lock. The requester chooses the form:
     * compressed XML or the tree's event list.
     */
    protected void sendGetTreeResponse(ODCMessageGetTreeRequest request, WsGroupMember sender) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "sendGetTreeResponse - to " + sender);

        ODCMessageGetTreeResponse response = null;
        synchronized (tree) {
            if (request.respondWithXml()) {
                response = new ODCMessageGetTreeResponse(tree.getCurrentContributorMap(), tree.getGenerationNumber(), tree.getCompressedXml());
            } else {
                response = new ODCMessageGetTreeResponse(tree.getCurrentContributorMap(), tree.getGenerationNumber(), tree.getEvents(false));
            }
        }

        sender.sendMessage(response);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "sendGetTreeResponse - to " + sender);
    }

    /**
     * Opens tree XML from a message body in the format implied by groupVersion: below 4 the bytes
     * are a serialized String read as UTF-8, and from 4 on they are gzip data. If the first guess
     * fails with an IOException, or with a RuntimeException caused by a StreamCorruptedException,
     * the other format is tried once. Returns null for null bytes, which callers treat as the cue
     * to use the message's event array.
     */
    protected InputStream getXmlInputStream(byte[] bytes) throws Exception {
        FilterInputStream is = null;

        // Copied once, so the first try and the fallback use the same value even if
        // setGroupVersion changes the static meanwhile.
        int innerGroupVersion = groupVersion;

        if (bytes != null) {
            try {
                if (innerGroupVersion < 4) {
                    String string = (String) WsGroupUtil.byteArrayToObject(bytes);
                    is = new BufferedInputStream(new ByteArrayInputStream(string.getBytes("UTF-8")));
                } else {
                    is = new GZIPInputStream(new ByteArrayInputStream(bytes));
                }
            } catch (java.lang.RuntimeException e) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "caught runtime exception deserializing");
                if (e.getCause() instanceof java.io.StreamCorruptedException) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "is a stream corrupted exception, reprocessing");
                    if (innerGroupVersion < 4) {
                        is = new GZIPInputStream(new ByteArrayInputStream(bytes));
                    } else {
                        String string = (String) WsGroupUtil.byteArrayToObject(bytes);
                        is = new BufferedInputStream(new ByteArrayInputStream(string.getBytes("UTF-8")));
                    }
                } else {
                    // Other runtime failures do not point to a format mismatch and are passed on.
                    throw e;
                }
            } catch (java.io.IOException e) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "caught IOException deserializing (not gzipped), reprocessing");
                if (innerGroupVersion < 4) {
                    is = new GZIPInputStream(new ByteArrayInputStream(bytes));
                } else {
                    String string = (String) WsGroupUtil.byteArrayToObject(bytes);
                    is = new BufferedInputStream(new ByteArrayInputStream(string.getBytes("UTF-8")));
                }
            }
        }

        return is;
    }

    /**
     * Applies a tree response in two passes over its contributor list under the tree lock. The
     * first pass rejects the whole response if any contributor is older than the copy here, older
     * than a suspected generation, or unknown while its cell is connected; the sender is then
     * added to responseRejectedMembers. Otherwise the content is applied, and a second pass adds
     * or advances contributors. The finally block always ends the wait on the sender and looks for
     * another member to ask.
     */
    protected void handleGetTreeResponse(WsMessageEnvelope envelope) throws Exception {

        WsGroupMember sender = envelope.getSender();

        // Makes a pending GetTreeRequestTask wait until this response has been applied.
        processingGetTreeResponse = true;

        try {
            ODCMessageGetTreeResponse response = (ODCMessageGetTreeResponse) envelope.getMessage();

            if (tc.isEntryEnabled())
                Tr.entry(tc, "handleGetTreeResponse - sender=" + sender + ", contributors=" + tree.getContributorInfoList(response.getContributorInfo()));

            // Clears the outstanding request early, so the timeout task cannot mark this sender
            // non-responsive while the response is being applied.
            synchronized (treeResponseTimeoutLock) {
                if (getTreeRequestOutstandingTo != null && sender.equals(getTreeRequestOutstandingTo)) {
                    getTreeRequestOutstandingTo = null;
                    if (getTreeRequestOutstandingTimeoutTask != null) {
                        getTreeRequestOutstandingTimeoutTask.cancel();
                        getTreeRequestOutstandingTimeoutTask = null;
                    }
                }
            }

            synchronized (tree) { // Allow none but one thread to initiate tree change
                                  // msg's and getTreeRequest(s) for the tree at a time

                boolean ignoreTreeResponse = false; // indicates the tree
                                                    // response
                                                    // contains stale contribution from
                                                    // some remote member and hence
                                                    // should be ignored

                boolean haveNotifiedOfIgnoreTreeResponse = false;

                // lets check whether the content of the tree response can be applied or not
                for (Object contributorInfo : response.getContributorInfo().values()) {
                    ODCGroupMember contributor = (ODCGroupMember) contributorInfo;

                    // Skip self since its origin is already verified
                    if (contributor.getName().equals(self.getName())) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "CONTRIB: skipping self: " + contributor);
                        continue;
                    }

                    // Check whether the member's current generation is already in our
                    // tree via a tree change message
                    ODCGroupMember existingContributor = tree.getContributor(contributor.getName());

                    ODCGroupMember suspected = (ODCGroupMember) suspectedMembers.get(contributor.getName());

                    // If suspected, check its generation first
                    if (suspected != null) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Tree contains info for suspected member " + suspected.getName() + " with suspected generation " + suspected.getGenerationNumber());
                        // Example: a change at generation 7 arrived while the member was unknown,
                        // so it is suspected at 7, and a response listing it at 5 is stale and
                        // rejected.
                        if (suspected.getGenerationNumber() > contributor.getGenerationNumber()) {

                            if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "Suspected generation(" + suspected.getGenerationNumber() + ")"
                                             + " is greater than contributing generation(" + contributor.getGenerationNumber() + ")"
                                             + ", discarding tree response.");
                            }

                            ignoreTreeResponse = true;
                        }
                    }

                    if (existingContributor != null) {
                        // Equal generations are accepted; only a strictly older one rejects the
                        // response.
                        if (existingContributor.getGenerationNumber() > contributor.getGenerationNumber()) {
                            // Ignore older generation incoming contributor
                            if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "Tree contains info for member " + contributor.getName() + " at generation " + contributor.getGenerationNumber() + " which is older than existing generation " + existingContributor.getGenerationNumber() + " - ignore");
                            }
                            ignoreTreeResponse = true;

                        }
                    } else {
                        // Contributor is not present in tree. If it is not a current
                        // group member of a connected cell, do not apply the tree response.
                        String memberCellName = contributor.getName().split("\\\\")[0];
                        WsGroupMember m = group.getMember(contributor.getName());
                        // A contributor from a cell that is not connected does not reject the
                        // response; the second pass just skips adding it.
                        if (m == null && Util.connectedToCell(memberCellName)) {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "Tree contains info for member " + contributor.getName() + " at generation " + contributor.getGenerationNumber() + " which does not exist in our member set - ignore");
                            ignoreTreeResponse = true;
                        }
                    }

                    // Contributors are added/updated below, only after the events
                    // have been processed.

                    if (ignoreTreeResponse && !haveNotifiedOfIgnoreTreeResponse) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Adding sender to responseRejectedMembers set: " + sender.getName());
                        responseRejectedMembers.add(sender.getName());
                        haveNotifiedOfIgnoreTreeResponse = true; // no need to add the sender more than once
                    }

                } // end for loop processing tree response

                // if tree response can be applied
                if (ignoreTreeResponse == false) {
                    // remove from list of member on which we are waiting for response
                    needTreeResponse.remove(sender.getName());
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "needTreeResponse removed: " + sender.getName() + ", remaining: ", needTreeResponse);

                    // With the sender's needTreeResponse mark cleared above,
                    // isCurrentlyContributing can report it as contributing again; the body is
                    // read as XML when present.
                    byte[] xmlByteArray = response.getCompressedXml();
                    InputStream xmlStream = getXmlInputStream(xmlByteArray);

                    if (xmlStream == null) {
                        // backlevel fallback
                        performEvents("getTreeResponse from " + sender, response.getEvents(), sender);
                    } else {
                        performEvents("getTreeResponse from " + sender, xmlStream, xmlByteArray, sender, true);
                    }

                    for (Object contributorInfo : response.getContributorInfo().values()) {
                        ODCGroupMember incomingContributor = (ODCGroupMember) contributorInfo;

                        // Skip self since its origin is already verified
                        if (incomingContributor.getName().equals(self.getName())) {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "CONTRIB: skipping self: " + incomingContributor);
                            continue;
                        }
                        // Check whether the member's current generation is already in our
                        // tree via a tree change message
                        ODCGroupMember existingContributor = tree.getContributor(incomingContributor.getName());
                        if (existingContributor != null) {
                            if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "CONTRIB: existing=" + existingContributor + ", incoming=" + incomingContributor);
                            }
                            // keep the newer generation number
                            if (existingContributor.getGenerationNumber() < incomingContributor.getGenerationNumber()) {
                                // Generation numbers only move forward here.
                                existingContributor.setGenerationNumber(incomingContributor.getGenerationNumber());
                            }
                        } else {
                            // add new incoming members of connected cells as contributors
                            if (Util.connectedToCell(incomingContributor.getName().split("\\\\")[0])) {
                                tree.addContributor(incomingContributor);
                                // Remove from suspected members, since we know new
                                // contributor is not dead.
                                suspectedMembers.remove(incomingContributor.getName());
                                if (tc.isDebugEnabled()) {
                                    Tr.debug(tc, "CONTRIB: new " + incomingContributor);
                                }
                            } else {
                                if (tc.isDebugEnabled()) {
                                    Tr.debug(tc, "CONTRIB: ignoring (not cellConnected): " + incomingContributor);
                                }
                            }
                        }
                    }

                    // The new contributor list is then published so other members see what this
                    // process holds, and the tree is saved.
                    tree.isInitializationCompleteAndNotify(true);
                    publishMyContributorList();
                    tree.flushToFile();
                }
            }
        } finally {
            processingGetTreeResponse = false;

            finishGetTreeResponse(sender);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleGetTreeResponse - from " + sender);
    }

    /**
     * Sends this process's whole tree as an initial contribution and switches the group to normal
     * operation. Within one tree-locked block the message is built with the next generation, the
     * listeners are registered, the message is broadcast, ready is set and the queued messages are
     * processed; afterwards a get-tree request may be scheduled. Failures are logged, and ready
     * stays false if they happen before the broadcast.
     */
    protected void broadcastInitialContribution() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "broadcastInitialContribution");
        if (group == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "broadcastInitialContribution - WsGroup disabled");
            return;
        }

        try {

            synchronized (tree) {

                ODCMessageTreeChange initialContribution = null;

                // Groups at version 2 or above get compressed XML; older groups get the tree as an
                // event array.
                if (groupVersion >= 2) {
                    initialContribution = new ODCMessageTreeChange("initial contribution from " + self.getName(), self.incrementGenerationNumber(), tree.getCompressedXml(), true);
                } else {
                    initialContribution = new ODCMessageTreeChange("initial contribution from " + self.getName(), self.incrementGenerationNumber(), tree.getEvents(false), true);
                }

                Properties props = new Properties();
                // The consumer flag travels to the listeners in these properties.
                props.setProperty("consumer", isConsumer() ? "true" : "false");
                tree.addListener(this, props); // do this while synch'd on tree

                // add listener for stopped servers
                tree.addListener(new ServerStoppedListener(), props);

                // listen for ODC logEvents
                if (!isStandaloneMiddlewareAgent) {
                    tree.addListener(new EventLogListener(), props);
                }

                group.broadcastMessage(initialContribution); // bcast on current thread
                // Set only after the broadcast, so perhapsSendGetTreeRequest schedules nothing
                // before this process has contributed.
                ready = true;

                synchronized (queuedPreInitialBroadcastMessages) {
                    sentInitialBroadcast = true;
                    // sentInitialBroadcast is set and the queued messages are processed while
                    // holding the queue lock, so no new message can overtake them.
                    processQueuedMessages();
                }
            }

            // Consumers may now fetch trees from other members.
            perhapsSendGetTreeRequest(false);

        } catch (Exception e) {
            TrUtil.warning(e, this, "InitialContribution", tc);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "broadcastInitialContribution");
    }

    /**
     * Republishes CONTRIBUTORS with the tree's current contributor list and pushes it to the group
     * through updateMemberShip.
     */
    protected void publishMyContributorList() throws Exception {
        if (group == null) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "publishMyContributorList - WsGroup disabled");
            return;
        }

        String myContributorList = tree.getMyContributorList();

        WsLocalProcessProperties.getPropertiesMap().put("CONTRIBUTORS", myContributorList);

        group.updateMemberShip();

        if (tc.isDebugEnabled())
            Tr.debug(tc, "publishMyContributorList: " + myContributorList);
    }

    // stop waiting on this member and see whether another getTreeRequest is needed
    protected void finishGetTreeResponse(WsGroupMember sender) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "finishGetTreeResponse - " + sender);

        // Only a sender equal to the outstanding member clears the wait and cancels its timeout;
        // the scheduling check below runs in every case.
        synchronized (treeResponseTimeoutLock) {
            if (getTreeRequestOutstandingTo != null && sender.equals(getTreeRequestOutstandingTo)) {
                getTreeRequestOutstandingTo = null;
                if (getTreeRequestOutstandingTimeoutTask != null) {
                    getTreeRequestOutstandingTimeoutTask.cancel();
                    getTreeRequestOutstandingTimeoutTask = null;
                }
            }
        }

        perhapsSendGetTreeRequest(false); // see if we need to select a new member to send a getTreeRequest to
    }

    public int getCurrentMemberCount() {
        if (group == null)
            return 1; // just myself
        return group.getMembers().length;
    }

    /**
     * Applies one incremental or initial change from a member, keyed on the generation number the
     * sender stamps. Example with a stored generation of 5: generation 6 is applied and stored, 5
     * or lower is dropped, and 8 means 6 and 7 were missed, so the contributor is removed and a
     * get-tree request is scheduled. An initial contribution is always applied. A non-initial
     * change from a member that is not a contributor is not applied; the member is only recorded
     * as suspected with that generation.
     */
    protected void handleTreeChangeMessage(WsMessageEnvelope envelope) {

        try {
            WsGroupMember sender = envelope.getSender();
            ODCMessageTreeChange message = (ODCMessageTreeChange) envelope.getMessage();
            boolean addContributor = false;
            boolean removeContributor = false;

            ODCGroupMember contributor = null;
            long incomingGeneration = message.getGenerationNumber();
            boolean initialContribution = message.isInitialContribution();
            // In order to process the incoming tree change for each member we need
            // to lock tree change processing
            // Do not remove this lock ... unless you are absolutely sure!

            synchronized (tree) {
                // Check whether you were already added before adding them to the contributor list
                String senderName = sender.getName();
                contributor = tree.getContributor(senderName);

                if (contributor == null) {
                    if (initialContribution == false) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "handleTreeChange: adding suspect " + sender + " at generation " + incomingGeneration);
                        contributor = new ODCGroupMember(sender.getName(), incomingGeneration, getName());
                        suspectedMembers.put(contributor.getName(), contributor);
                        // Returning inside the synchronized block releases the lock; the sender is
                        // not added as a contributor.
                        return;
                    } else {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "handleTreeChange: new contributor: name=" + senderName + ", generation=" + incomingGeneration);
                        contributor = new ODCGroupMember(sender.getName(), -1, getName()); // -1 will force publish of any generation from this member
                        addContributor = true;
                    }
                }

                if (contributor != null) {
                    /*
                     * The contributor's generation number is updated only after the
                     * events have been processed.
                     */
                    long currentGeneration = contributor.getGenerationNumber();
                    long newGeneration = message.getGenerationNumber();

                    if (initialContribution || newGeneration == currentGeneration + 1) { // initial contribution msg or next expected gen msg is received
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "handleTreeChange: sender=" + sender + ", newGeneration=" + newGeneration + ", initial=" + initialContribution);

                        byte[] xmlByteArray = message.getCompressedXml();
                        InputStream xmlStream = getXmlInputStream(xmlByteArray);

                        if (xmlStream != null) {
                            performEvents(message.getTransactionName(), xmlStream, xmlByteArray, sender, initialContribution);
                        } else {
                            // backlevel fallback
                            performEvents(message.getTransactionName(), message.getEvents(), sender);
                        }

                        // Stored only after the events are applied; if applying throws, the stored
                        // generation stays as it was.
                        contributor.setGenerationNumber(newGeneration);
                    } else if (newGeneration <= currentGeneration) { // We already have this generation or newer, so ignore
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "handleTreeChange: dropping from " + sender + ": cur=" + currentGeneration + ", new=" + newGeneration);
                    } else { // messages were missed, so drop the contributor and request the tree again
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "handleTreeChange: missed change from " + sender + ": cur=" + currentGeneration + ", new=" + newGeneration);
                        removeContributor = true;
                        addContributor = false;

                    }
                }
            }

            // Contributor bookkeeping happens after the tree lock is released.
            if (removeContributor) {
                removeCurrentContributor(contributor.getName());
                perhapsSendGetTreeRequest(false);
            } else {
                if (addContributor) {
                    tree.addContributor(contributor);
                    tree.isInitializationCompleteAndNotify(true);
                }
            }

        } catch (Throwable t) {
            // Errors are logged and the message is dropped.
            TrUtil.error(t, this, "failed to apply change: " + envelope, tc);
        }

    }

    /**
     * Overridable hook for applying an event array from a member; the sender is not used here.
     */
    protected void performEvents(String localTransactionName, ODCEvent[] events, WsGroupMember sender) throws Exception {
        tree.performEvents(localTransactionName, events, false);
    }

    /**
     * Overridable hook for applying XML content; the initial flag and the sender's name are passed
     * on to the tree.
     */
    protected void performEvents(String localTransactionName, InputStream xmlStream, byte[] compressedXML, WsGroupMember sender, boolean initialcontrib) throws Exception {
        tree.performEvents(localTransactionName, xmlStream, compressedXML, false, initialcontrib, sender.getName());
    }

    /**
     * Marks a member whose tree must be asked for again, even when it is already a contributor.
     */
    public void markServerForTreeRequest(String memberName) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "markServerForTreeRequest - " + memberName);
        // The mark stays until an accepted get-tree response from this member arrives; meanwhile
        // needTreeResponse() keeps get-tree scheduling active, and isCurrentlyContributing reports
        // the member as not contributing.
        needTreeResponse.put(memberName, Boolean.TRUE);
    }

    // true while a tree response is still needed from a member marked by markServerForTreeRequest
    protected boolean needTreeResponse() {
        return !needTreeResponse.isEmpty();
    }

    /**
     * Reads the tree's contributor list and the needTreeResponse marks without taking the tree
     * lock.
     */
    protected boolean isCurrentlyContributing(WsGroupMember m) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "isCurrentlyContributing", m);

        boolean contributing = false;
        boolean doNotNeedResponse = true;

        contributing = tree.getContributor(m.getName()) != null;
        doNotNeedResponse = needTreeResponse.get(m.getName()) == null;

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "contributing=" + contributing + " doNotNeedResponse=" + doNotNeedResponse);
        }

        // a member is contributing only if it is a contributor AND we don't
        // need any updates from him
        boolean isContributing = contributing && doNotNeedResponse;

        if (tc.isEntryEnabled())
            Tr.entry(tc, "isCurrentlyContributing - " + isContributing);
        return isContributing;
    }

    /**
     * Returns the removed entry, or null when the name was not a contributor, in which case
     * nothing is republished.
     */
    protected ODCGroupMember removeCurrentContributor(String memberName) throws Exception {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "removeCurrentContributor - " + memberName);
        ODCGroupMember removedContributor = tree.removeContributor(memberName);
        if (removedContributor != null) {
            publishMyContributorList(); // update my published list of contributors
        }
        return removedContributor;
    }

    /**
     * Builds the tree path from the cell\node\server member name; for example CellA\NodeB\ServerC
     * becomes /cell/CellA/node/NodeB/server/ServerC. Callers treat a null result as a member that
     * is not in the tree.
     */
    protected ODCNode getODCNodeFromGroupMemberName(String memberName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getODCNodeFromGroupMemberName - " + memberName);

        String names[] = memberName.split("\\\\");
        String memberNodeName = "/cell/" + names[0] + "/node/" + names[1] + "/server/" + names[2];

        ODCNodeImpl memberServer = tree.getNode(memberNodeName);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getODCNodeFromGroupMemberName - " + memberServer);
        return memberServer;
    }

    /**
     * Name form: resolves the node and applies the type check, so only application servers and
     * deployment managers are tried, and a member not in the tree counts as unreachable.
     */
    protected boolean canConnectToMember(String memberName) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "canConnectToMember - " + memberName);

        boolean connected = canConnectToMember(getODCNodeFromGroupMemberName(memberName), false);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "canConnectToMember - " + connected);
        return connected;
    }

    /**
     * Tries a plain TCP connect to each transport that has a channel chain containing a channel
     * named tcp, using the transport's host and port, and stops at the first success. Returns
     * false for a null node, and for server types other than application server and deployment
     * manager unless ignoreApplicationServerCheck is true. A successful socket is closed at once;
     * a failed connect is expected and only traced.
     */
    protected boolean canConnectToMember(ODCNode memberServer, boolean ignoreApplicationServerCheck) throws Exception {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "canConnectToMember", new Object[] { memberServer, ignoreApplicationServerCheck });
        }
        boolean connected = false;

        if (memberServer != null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "found server node: " + memberServer.getPath());
            }

            String memberType = (String) memberServer.getProperty(odc.serverType);
            if (ignoreApplicationServerCheck || "APPLICATION_SERVER".equals(memberType) || "DEPLOYMENT_MANAGER".equals(memberType)) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "is an appserver");

                ODCNode[] transports = memberServer.getChildren(odc.transport);
                // The !connected test in each loop ends all three loops at the first successful
                // connect.
                for (int i = 0; !connected && (i < transports.length); i++) {
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "checking transport " + transports[i].getPath());
                    }

                    ODCNode[] channelChains = transports[i].getChildren(odc.channelChain);
                    for (int j = 0; !connected && (j < channelChains.length); j++) {
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "checking chain " + channelChains[j].getPath());
                        }

                        ODCNode[] channels = channelChains[j].getChildren(odc.channel);
                        for (int k = 0; !connected && (k < channels.length); k++) {
                            if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "checking channel " + channels[k].getPath());
                            }

                            String channelName = channels[k].getName();
                            if ("tcp".equals(channelName)) {
                                String host = (String) transports[i].getProperty(odc.transportHost);
                                int port = transports[i].getIntProperty(odc.transportPort);
                                if (tc.isDebugEnabled()) {
                                    Tr.debug(tc, "is a tcp channel, will attempt to connect to " + host + ":" + port);
                                }

                                try {
                                    Socket s = new Socket(host, port);
                                    if (tc.isDebugEnabled()) {
                                        Tr.debug(tc, "connected successfully, will not mark this server down yet.");
                                    }
                                    connected = true;
                                    s.close();
                                } catch (Exception e) {
                                    if (tc.isDebugEnabled()) {
                                        Tr.debug(tc, "failed to connect: " + e); // anticipated, not warning
                                    }
                                }
                            }
                        } // end loop through channels
                    } // end loop through channel chains
                } // end loop through transports
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "canConnectToMember - " + connected);
        }
        return connected;
    }

    /*
     * --- MARKING SERVERS DOWN METHODS BELOW --- START
     */

    protected void markServerDown(WsGroupMember member) throws Exception {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "markServerDown " + member);

        // Resolves the member's server node from its cell\node\server name and marks it down in a
        // transaction of its own; a missing cell, node or server leaves nothing to mark.
        String memberName = member.getName();
        String names[] = memberName.split("\\\\");

        synchronized (tree) {
            ODCNode cell = tree.getRoot().getNode(odc.cell, names[0]);
            if (cell == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "cell '" + names[0] + "' not found");
                }
                return;
            }

            ODCNode node = cell.getNode(odc.node, names[1]);
            if (node == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "node '" + names[1] + "' not found");
                }
                return;
            }

            ODCNode server = node.getNode(odc.server, names[2]);
            if (server == null) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "server '" + names[2] + "' not found");
                }
                return;
            }

            tree.beginTransaction("markServerDown: " + memberName, false);
            try {
                markServerDown(server, odc);
                tree.commitTransaction();
            } catch (Throwable t) { // rollback transaction on any throwable
                if (tc.isDebugEnabled())
                    t.printStackTrace(System.out);
                tree.rollbackTransaction();
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "markServerDown " + member);
    }

    /**
     * Sets the server's weight to 0 and its state to STOPPED, and for application servers and
     * deployment managers also deactivates every transport and clears each channel chain endpoint.
     * Application, web module and EJB module nodes under the server are removed for every server
     * type. Callers run it inside a tree transaction: markServerDown(member) opens one per server,
     * and HandleLeftGroupTask one for a whole batch.
     */
    public static void markServerDown(ODCNode server, ODCHelper odc) throws ODCException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "markServerDown - " + server);
        }

        // Mark the server down only if it is not Null
        if (server != null) {
            server.setProperty(odc.serverWeight, DOWN_WEIGHT);
            server.setProperty(odc.serverState, STOPPED_STATE);

            String serverType = (String) server.getProperty(odc.serverType);
            if (serverType.equals("APPLICATION_SERVER") || serverType.equals("DEPLOYMENT_MANAGER")) {
                // mark all transports inactive and clear the channel chain
                // endpoints to prevent clients from finding it
                ODCNode[] transports = server.getChildren(odc.transport);

                for (int i = 0; i < transports.length; i++) {

                    transports[i].setProperty(odc.transportIsActive, new ODCPropertyValueWrapper(Boolean.valueOf(false), ODCPropertyValueWrapper.FORCE));

                    ODCNode[] channelChains = transports[i].getChildren(odc.channelChain);
                    for (int j = 0; j < channelChains.length; j++) {
                        channelChains[j].setProperty(odc.channelChainCFEndpoint, new ODCPropertyValueWrapper(null, ODCPropertyValueWrapper.FORCE));
                    }
                }
            }

            removeNodes(server, odc.serverApplication);
            removeNodes(server, odc.webModule);
            removeNodes(server, odc.ejbModule);
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "markServerDown - " + server);
        }
    }

    /**
     * Takes the array of children first and then removes each one, so removal does not disturb the
     * iteration.
     */
    protected static void removeNodes(ODCNode parent, ODCNodeType nodeType) throws ODCException {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "removing " + nodeType + " nodes for server " + parent);
        ODCNode[] nodes = parent.getNodes(nodeType);
        for (int i = 0; i < nodes.length; i++) {
            parent.removeNode(nodes[i]);
        }
    }

    /*
     * --- MARKING SERVERS DOWN METHODS ABOVE --- END
     */

    public static void setOdcGroupClass(String odcGroupClass) {
        // Takes effect only if called before the first getInstance call.
        ODCGroup.odcGroupClass = odcGroupClass;
    }

    public WsGroup getGroup() {
        return group;
    }

    ////////////////////////////////////////////////////////////////////////
    /// START: P2PBridgeListener interface methods                      ///
    ////////////////////////////////////////////////////////////////////////

    public void p2pBridgingChanged(Map<String, List<String>> addedLinksFrom,
                                   Set<String> removedLinksFrom,
                                   Map<String, List<String>> alreadyConnectedTo,
                                   Map<String, List<String>> alreadyInitiatedTo) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "p2pBridgingChanged", new Object[] { addedLinksFrom, removedLinksFrom, alreadyConnectedTo, alreadyInitiatedTo });

        // Newly linked cells drop their cached cell map entry and are remembered in
        // newLinkedCells, so the first member joining from each gets the new-cell delay; only the
        // map keys matter, and alreadyConnectedTo and alreadyInitiatedTo are only traced.
        if (addedLinksFrom != null && !addedLinksFrom.isEmpty()) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "cells added");
            for (String cellName : addedLinksFrom.keySet()) {
                Util.removeCellMapMember(cellName);
            }

            newLinkedCells.addAll(addedLinksFrom.keySet());
        }

        if (removedLinksFrom != null && !removedLinksFrom.isEmpty()) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "cells removed");
            // A removed link drops the cached entry and removes the cell's subtree if all its
            // servers are stopped.
            for (String cellName : removedLinksFrom) {
                Util.removeCellMapMember(cellName);
                removeCell(cellName);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "p2pBridgingChanged");
    }

    /**
     * Removes a cell's subtree in one transaction only when no server under it is in a state other
     * than STOPPED. Example: a cell whose servers are all STOPPED is removed, while one STARTED
     * server anywhere keeps the whole cell. A cell with no nodes or servers is removed as well,
     * and a cell missing from the tree is left alone.
     */
    private void removeCell(String cellName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "removeCell", cellName);

        boolean stillBridged = false;
        synchronized (tree) {
            try {
                ODCNode cell = tree.getRoot().getChild(odc.cell, cellName);
                if (cell != null) {
                    ODCNode[] nodes = cell.getChildren(odc.node);
                    if (nodes != null) {
                        for (ODCNode node : nodes) {
                            ODCNode[] servers = node.getChildren(odc.server);
                            if (servers != null) {
                                for (ODCNode server : servers) {
                                    if (!"STOPPED".equals(server.getProperty(odc.serverState))) {
                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "server is not STOPPED: " + server.getLongName() + " - state: "
                                                         + server.getProperty(odc.serverState));
                                        stillBridged = true;
                                        break; // break out of iteration through servers for node
                                    }
                                }
                            }
                            if (stillBridged)
                                break; // break out of iteration through nodes for cell
                        }
                    }
                } else { // cell not in tree
                    // Set true here only to skip the removal below; the exit trace then reports
                    // false.
                    stillBridged = true;
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cell not currently in the tree");
                }

                if (stillBridged == false) {
                    try {
                        tree.beginTransaction("ODCGroup.removeCell", false);
                        cell.remove();
                        tree.commitTransaction();
                    } catch (Throwable t) { // rollback transaction on any throwable
                        if (tc.isDebugEnabled())
                            t.printStackTrace(System.out);
                        tree.rollbackTransaction();
                    }
                }
            } catch (ODCException e) {
                // Generally ODCException should not occur
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "ODCException caught will trying to remove cell " + cellName + "\n" + e.getLocalizedMessage());

                if (tc.isDebugEnabled()) {
                    e.printStackTrace(System.out);
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "removeCell", !stillBridged);
    }

    ////////////////////////////////////////////////////////////////////////
    /// END: P2PBridgeListener interface methods                        ///
    ////////////////////////////////////////////////////////////////////////

    public boolean isStandaloneMiddlewareAgent = false;

    /**
     * Lock taken by the timeout task, handleGetTreeResponse and finishGetTreeResponse when they
     * read or clear the outstanding request and its timeout task.
     */
    private Object treeResponseTimeoutLock = new Object();

}
