/*
 * Keeps an in-memory tree of typed nodes indexed by path, changes it through node, edge and
 * property events, and delivers those events to registered listeners. Changes arrive as event
 * arrays, as XML streams handed to XmlParser, or as ODCTransaction callbacks. Each path opens a
 * Transaction that is pushed on two stacks, and notifyListeners records each resulting event into
 * the top one. An outermost commit validates, filters and delivers the events; a rollback undoes
 * them newest first with notification switched off. The tree also tracks contributing group
 * members and caches its serialized XML per group version. Timer tasks reconcile server states
 * with group membership, and the first completed initialization updates a shared license
 * properties file.
 */
package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.odc.ODCEventImpl;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.cell.TreeBuilder;
import com.ibm.ws.odc.nd.cell.TreeBuilderHelper;
import com.ibm.ws.odc.nd.util.CellPropertyListener;
import com.ibm.ws.odc.nd.util.DoPrivUtil;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.util.Base64;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.ws.wsgroup.WsGroupMember;
import com.ibm.ws.wsgroup.nd.WsGroupUtil;
import com.ibm.ws.wsgroup.nd.odc.ODCGroup;
import com.ibm.ws.wsgroup.odc.ODCGroupMember;
import com.ibm.wsspi.odc.ODCEdge;
import com.ibm.wsspi.odc.ODCEdgeType;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventEdgeChange;
import com.ibm.wsspi.odc.ODCEventNodeChange;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCManager;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyType;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import com.ibm.wsspi.odc.ODCTransaction;
import com.ibm.wsspi.odc.ODCTransactionListener;
import com.ibm.wsspi.odc.ODCTree;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

public class ODCTreeImpl
  implements ODCTree
{
  /**
   * Delay in milliseconds between server-state checks, read once from the ODCCheckServerInterval
   * system property. The default 180000 is 3 minutes. A non-numeric value makes Integer.parseInt
   * throw during class initialization.
   */
  protected static final int CHECK_SERVER_INTERVAL =
    Integer.parseInt(System.getProperty("ODCCheckServerInterval", "180000"));
  private static final TraceComponent tc = TrUtil.register(ODCTreeImpl.class);
  /**
   * The trace components of the nested Save and Debug classes act only as switches: flushToFile
   * writes the tree to its file only when one of the two has debug enabled.
   */
  private static final TraceComponent tcSave = Save.tc;
  private static final TraceComponent tcDebug = Debug.tc;
  /**
   * These empty typed arrays are passed to toArray so the result has the right runtime component
   * type. nullNodeArray is an ODCNodeImpl[], which is why getAllNodes can cast its result to
   * ODCNodeImpl[].
   */
  private static final ODCListener[] nullODCListenerArray = new ODCListener[0];
  private static final ODCEvent[] nullEventArray = new ODCEvent[0];
  private static final ODCNode[] nullNodeArray = new ODCNodeImpl[0];
  private static final String[] nullStringArray = new String[0];

  /**
   * One daemon timer is shared by every tree instance because it is static, and it does not keep
   * the JVM alive. stop() cancels it for all instances, and later schedule calls on a cancelled
   * Timer throw IllegalStateException.
   */
  protected static final Timer timer = new Timer(true);

  public final ODCManager mgr;
  private final String name;
  private final ODCNode root;
  /**
   * Every live node, keyed by its path string; the root is stored under two keys. Insertion order
   * is kept, so getAllNodes and checkForViolations visit nodes in creation order. A node is
   * attached exactly while it is in this map, and releaseNode and unregisterNode take it out.
   */
  private final LinkedHashMap nodeMap = new LinkedHashMap();
  /**
   * listeners and listenersProperties are parallel lists: index i of one belongs to index i of the
   * other. Both are changed together, under the lock of the listeners list rather than the tree's
   * monitor.
   */
  private final List listeners = new LinkedList();
  private final List listenersProperties = new LinkedList();
  /**
   * Group members whose contributions the tree currently holds, keyed by ODCGroupMember.getName().
   */
  private final HashMap currentContributors = new HashMap();
  private final XmlParser xmlParser;
  private boolean running;
  private File file;
  /**
   * Open transactions, innermost last. While the stack is non-empty, notifyListeners appends
   * events to the top transaction instead of delivering them.
   */
  private final List transactionStack = new ArrayList();
  /**
   * True only while rollbackTransaction replays reversed events. notifyListeners then drops every
   * event, so undoing a change neither records it nor notifies anyone.
   */
  private boolean currentlyCancelingTransactions = false;
  /**
   * Incremented by every beginTransaction before the Transaction is created, so the first
   * transaction gets 1. Events are stamped with the value current when they are recorded.
   */
  protected long generationNumber = 0L;
  /**
   * Events from the current performEvents call that could not be applied. commitTransaction
   * removes any of them from the delivered list, and performEvents clears the set in its finally
   * block after commit or rollback.
   */
  private Set ignorableEvents = new HashSet();
  protected final ODCGroup odcGroup;
  /**
   * Cached serialized tree, one slot per ODCGroup.groupVersion value, so the array covers versions
   * 0 to 4. Every commitTransaction clears all slots, and getCompressedXml refills only the slot
   * it is asked for.
   */
  private byte[][] lastCompressedXml = new byte[5][];
  private TreeBuilder treeBuilder = null;
  /**
   * Keyed by group member ID. The missing-member task removes its entry when it runs, and
   * checkServerStates uses extraGroupMap so that at most one HandleExtraMemberTask is pending per
   * member.
   */
  public final HashMap leftGroupMap;
  public final HashMap extraGroupMap;
  /**
   * Becomes true the first time initialization completes, so the license file update in
   * isInitializationCompleteAndNotify runs at most once per tree.
   */
  private boolean initializationIsComplete = false;

  /**
   * When true, commitTransaction skips the listener-time threshold checks and their trace events.
   */
  protected boolean isStandaloneAgentTree = false;

  /**
   * The root is registered under its own path and also under "/<type>/<name>", so both forms
   * resolve to it; for example, type "cell" and name "c1" add the key "/cell/c1". The first state
   * check is scheduled before the optional init file is loaded, and a load failure surfaces as
   * ODCException from the constructor.
   */
  public ODCTreeImpl(ODCManager mgr, String name, ODCNodeType type) throws ODCException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "ODCTreeImpl", name);

    this.mgr = mgr;
    this.name = name;
    this.root = new ODCNodeImpl(name, type, this);
    nodeMap.put(root.getPath(), root);
    nodeMap.put("/" + type.getName() + "/" + name, root);
    this.xmlParser = new XmlParser(this, ODCHelper.getInstance());
    this.odcGroup = ODCGroup.getInstance(this);
    this.leftGroupMap = new HashMap();
    this.extraGroupMap = new HashMap();
    PlatformHelper platformHelper = PlatformHelperFactory.getPlatformHelper();
    // On z/OS only the control JVM runs the periodic check; on other platforms every tree
    // schedules it. Each run schedules a fresh task, so this first schedule starts a repeating
    // loop with a fixed delay between runs.
    if (platformHelper.isZOS()) {
        if (platformHelper.isControlJvm()) {
            this.timer.schedule(new CheckServerStatesTask(this.odcGroup, this), CHECK_SERVER_INTERVAL);
        }
    } else {
        this.timer.schedule(new CheckServerStatesTask(this.odcGroup, this), CHECK_SERVER_INTERVAL);
    }
    loadFromFile();

    if (tc.isEntryEnabled()) Tr.exit(tc, "ODCTreeImpl");
  }

  /**
   * Loads initial content only when the system property "ODC.<tree name>.init" names a file; for a
   * tree named "cell1" that is ODC.cell1.init. The whole file is applied as one non-local
   * transaction. Parse or apply errors are logged and rolled back rather than thrown, so only
   * failures to open or close the file reach the caller as ODCException.
   */
  public void loadFromFile()
    throws ODCException
  {
    try
    {
      String initFileName = System.getProperty("ODC." + this.name + ".init");
      if (initFileName != null)
      {
        if (tc.isDebugEnabled()) Tr.debug(tc, "loadFromFile " + initFileName);

        InputStream is = new FileInputStream(initFileName);
        beginTransaction("load from " + initFileName, false);
        try
        {
          this.xmlParser.parse(is, true, nullStringArray);
          commitTransaction();
        }
        catch (Exception e)
        {
          TrUtil.error(e, this, "Problem applying ODC events from file " + initFileName, tc);
          rollbackTransaction();
        } finally {
          is.close();
        }
      }
      else
      {
        if (tc.isDebugEnabled()) Tr.debug(tc, "loadFromFile disabled");
      }
    }
    catch (Exception e) {
      throw new ODCException(e);
    }
  }

  public TreeBuilder getTreeBuilder() {
    return this.treeBuilder;
  }

  public void setTreeBuilder(TreeBuilder builder) {
    this.treeBuilder = builder;
    if (tc.isDebugEnabled()) Tr.debug(tc, "setTreeBuilder to " + builder);
  }

  public ODCGroup getODCGroup() {
    return this.odcGroup;
  }

  public long getGenerationNumber() {
    return this.generationNumber;
  }

  /**
   * Asks the root to collect edge and node events for the whole tree into two lists, then returns
   * every edge event ahead of every node event.
   */
  public ODCEvent[] getEvents(boolean isIntegrityCheckTransaction) {
    List edges = new ArrayList();
    ArrayList nodes = new ArrayList();
    this.root.getTreeEvents(isIntegrityCheckTransaction, edges, nodes);
    edges.addAll(nodes);
    return (ODCEvent[])edges.toArray(nullEventArray);
  }

  public void performEvents(String txName, ODCEvent[] events)
    throws ODCException
  {
    performEvents(txName, events, true);
  }

  /**
   * Applies an XML stream as one transaction, optionally telling the parser which server paths to
   * exclude. With excludeContributors the list starts from the paths of current contributors other
   * than excludeMemberID. A node agent adds its managed foreign servers, and a MIDDLEWARE_AGENT
   * process adds every server on its node except itself. On any failure the XML is logged as
   * Base64, the transaction is rolled back and the error is rethrown as ODCException; the stream
   * is closed in every case.
   */
  public synchronized void performEvents(String txName, InputStream is, byte[] originalXml, boolean isLocal, boolean excludeContributors, String excludeMemberID)
    throws Exception
  {
    if (tc.isEntryEnabled() && originalXml != null)
    {
      Tr.entry(tc, "performEvents - transaction=" + txName + ", local=" + isLocal + "" + " BEGIN_TARGET_XML_BASE64:\n" + Base64.encode(originalXml) + "\n" + "END_TARGET_XML_BASE64");
    }

    String[] exclusions = nullStringArray;

    if (excludeContributors) {
      exclusions = getServerPathsOfMyContributors(excludeMemberID);

      Set exclusionSet = null;
      ODCHelper h = ODCHelper.getInstance();
      if (Util.isNodeAgent()) {
        // A set is used so that a path that is both a contributor path and an added server appears
        // only once.
        exclusionSet = new HashSet(Arrays.asList(exclusions));
        ODCNode[] nodes = TargetTree.getMyNode().getChildren(h.server);
        for (ODCNode node : nodes) {
          if (Util.isManagedForeignServerType((String) node.getProperty(h.serverType))) {
            String path = node.getLongName();
            // Extra paths end with "/", the same form getServerPathsOfContributors uses for
            // foreign servers, so equal servers compare equal in the set.
            if (!path.endsWith("/")) {
              path = path + "/";
            }
            if (tc.isDebugEnabled()) Tr.debug(tc, "excluding NA owned foreign server: " + path + " - " + node.getProperty(h.serverType));
            exclusionSet.add(path);
          }
        }
      }
      else if ("MIDDLEWARE_AGENT".equals(Util.getMyProcessType()))
      {
        exclusionSet = new HashSet(Arrays.asList(exclusions));
        // Looks up this process's own node as /cell/<cell>/node/<node>. If that node is missing
        // from the tree, me is null and the call below throws NullPointerException.
        ODCNode me = getNode("/cell/" + Util.getMyCellName() + "/node/" + Util.getMyNodeName());
        ODCNode[] nodes = me.getChildren(h.server);
        for (ODCNode node : nodes) {
          if (!Util.getMyServerName().equals(node.getName())) {
            String path = node.getLongName();
            if (!path.endsWith("/")) {
              path = path + "/";
            }
            if (tc.isDebugEnabled()) Tr.debug(tc, "excluding XA owned foreign server: " + path + " - " + node.getProperty(h.serverType));
            exclusionSet.add(path);
          }
          else if (tc.isDebugEnabled()) {
            Tr.debug(tc, "skipping self: " + node.getLongName());
          }
        }

      }

      // exclusionSet stays null unless one of the two agent branches ran; in that case the
      // contributor array is passed to the parser unchanged.
      if (exclusionSet != null) {
        exclusions = new String[exclusionSet.size()];
        System.arraycopy(exclusionSet.toArray(), 0, exclusions, 0, exclusionSet.size());
      }
    }

    beginTransaction(txName, isLocal);

    try
    {
      this.xmlParser.parse(is, false, exclusions);
      commitTransaction();
    }
    catch (Exception e) {
      Tr.error(tc, "Exception perfoming events: " + e);
      String origXml = null;
      if (originalXml != null)
        origXml = Base64.encode(originalXml);
      TrUtil.error(e, this, "Problem applying ODC events from " + txName + "; BEGIN_TARGET_XML_BASE64:\n" + origXml + "\n" + "END_TARGET_XML", tc);

      rollbackTransaction();
      throw new ODCException(e);
    } finally {
      is.close();
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "performEvents - transaction=" + txName);
  }

  public synchronized void performEvents(String txName, ODCEvent[] _events, boolean isLocal)
    throws ODCException
  {
    performEvents(txName, _events, isLocal, null);
  }

  /**
   * Applies a batch of events in one transaction and keeps the raw array for violation reports.
   * Each event is stamped with the generation number that beginTransaction just incremented.
   * Events that cannot be applied are put in ignorableEvents and skipped, and the batch still
   * commits. Any Throwable rolls everything back and is rethrown as ODCException. The originator,
   * if given, is not notified of its own events at commit.
   */
  public synchronized void performEvents(String txName, ODCEvent[] _events, boolean isLocal, ODCListener originator)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "performEvents", "tx=" + txName + " #events=" + _events.length + " local: " + isLocal + " eventSource: " + originator);

    beginTransaction(txName, _events, isLocal);
    try
    {
      for (int i = 0; i < _events.length; i++) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "processing events[" + i + "]=" + _events[i]);
        ODCEventImpl event = (ODCEventImpl)_events[i];
        event.setGenerationNumber(this.generationNumber);
        if (tc.isDebugEnabled()) Tr.debug(tc, "event=" + event);

        if ((event instanceof ODCEventEdgeChange)) {
          ODCEventEdgeChangeImpl edge = (ODCEventEdgeChangeImpl)event;
          // Edge events are resolved by path. A missing endpoint or an already existing edge makes
          // obtainEdge return null and releaseEdge return false without an exception, and such
          // events are not marked ignorable.
          if (edge.isAdd())
            obtainEdge(edge.parentPath, edge.childPath, edge.getAttachment());
          else
            releaseEdge(edge.parentPath, edge.childPath, edge.getAttachment());
        } else if ((event instanceof ODCEventNodeChange)) {
          ODCEventNodeChangeImpl nodeEvent = (ODCEventNodeChangeImpl)event;
          StringBuffer buffer = new StringBuffer();
          // The node path is built as parent/type/name; for example, parent "/cell/c1", type
          // "node" and name "n1" give "/cell/c1/node/n1", the same form makeNodePath produces.
          buffer.append(nodeEvent.parentPath).
            append("/").
            append(nodeEvent.nodeTypeName).
            append("/").
            append(nodeEvent.nodeName);
          String nodePath = buffer.toString();
          if (nodeEvent.isAdd()) {
            // obtainNode returns null when the parent path is unknown, the node type is unknown to
            // the manager, or no edge type links the parent's type and the node's type.
            if (obtainNode(nodeEvent.nodeName, nodeEvent.nodeTypeName, nodePath, nodeEvent.parentPath, nodeEvent.getAttachment()) == null) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "obtainNode returns null");
              this.ignorableEvents.add(event);
            }
          } else {
            // A removal for a path that is not in the map is recorded as ignorable rather than
            // treated as an error.
            ODCNodeImpl n = (ODCNodeImpl)this.nodeMap.get(nodePath);
            if (n == null) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "ignore removeNode; not found: " + nodePath);
              this.ignorableEvents.add(event);
            } else {
              n.remove(nodeEvent.getAttachment());
            }
          }
        } else if ((event instanceof ODCEventSetProperty)) {
          ODCEventSetPropertyImpl setPropertyEvent = (ODCEventSetPropertyImpl)event;
          ODCNode node = (ODCNode)this.nodeMap.get(setPropertyEvent.nodePath);
          if (node == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "ignore setProperty on an unknown node: " + setPropertyEvent);

            this.ignorableEvents.add(event);
          } else {
            ODCPropertyDescriptorImpl descriptor = 
              (ODCPropertyDescriptorImpl)node.getType().getPropertyDescriptor(setPropertyEvent.propertyName);

            // Property names that start with "cp." and have no descriptor get a STRING descriptor
            // created on the node's type. Later events for the same name then find it. Other
            // unknown names are ignored.
            if ((descriptor == null) && (setPropertyEvent.propertyName.startsWith("cp."))) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "unknown custom property type - creating property descriptor locally for " + setPropertyEvent.propertyName);

              descriptor = 
                (ODCPropertyDescriptorImpl)node.getType().createPropertyDescriptor(setPropertyEvent.propertyName, ODCPropertyType.STRING, null, true);
            }

            if (descriptor == null) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "setProperty on an unknown property type: " + setPropertyEvent);

              this.ignorableEvents.add(event);
            } else {
              // On an ODR process, remote transactions may not set this server's weight to 0 or
              // its state to STOPPED or STOPPING. Such events are skipped with a warning, and the
              // rest of the batch continues.
              if ((Util.isODR()) && 
                (!isLocal) && 
                (node.isOnMyServer())) {
                ODCHelper h = ODCHelper.getInstance();

                Object value = setPropertyEvent.getRawNewValue();
                // Values may arrive wrapped in ODCPropertyValueWrapper, so the inner value is
                // unwrapped before it is compared. A weight value that is not an Integer raises
                // ClassCastException, which rolls back the whole batch.
                if ((value instanceof ODCPropertyValueWrapper)) {
                  value = ((ODCPropertyValueWrapper)value).getPropVal();
                }

                if (h.serverWeight.getName().equals(descriptor.getName())) {
                  if (((Integer)value).intValue() == 0) {
                    Tr.warning(tc, "ignoring attempt to set ODR weight to 0 by " + txName);

                    this.ignorableEvents.add(event);
                    continue;
                  }
                }
                else if ((h.serverState.getName().equals(descriptor.getName())) && (
                  ("STOPPED".equals((String)value)) || ("STOPPING".equals((String)value)))) {
                  Tr.warning(tc, "ignoring attempt to set ODR state to " + value + " by " + txName);

                  this.ignorableEvents.add(event);
                  continue;

                }

              }

              // The event is bound to its node and descriptor before it is passed to the node's
              // setProperty, which applies the change.
              setPropertyEvent.setNode(node);
              setPropertyEvent.setEventType(descriptor);
              ((ODCNodeImpl)node).setProperty(setPropertyEvent);
            }
          }
        } else {
          // An event class other than the three handled aborts the batch, and the catch block
          // below rolls back every event already applied.
          throw new ODCException("unsupported event type: " + 
            event.getClass().getName());
        }
      }
      commitTransaction(originator);
    }
    catch (Throwable t) {
      TrUtil.warning(t, this, "performTransaction", tc);
      rollbackTransaction();
      if ((t instanceof ODCException)) throw ((ODCException)t);
      throw new ODCException(t);
    } finally {
      // The set is cleared only here, after commitTransaction has already used it to filter, so
      // entries never carry over into a later call.
      this.ignorableEvents.clear();
    }
  }

  /**
   * A node whose tree is null has been released. It is replaced by whatever node now sits at the
   * same path, which may be a re-created instance or null. Attached nodes and null are returned
   * unchanged.
   */
  public synchronized ODCNode refreshNode(ODCNode node)
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "refreshNode", node);
    if ((node != null) && (node.getTree() == null))
    {
      if (tc.isDebugEnabled()) Tr.debug(tc, "attempting to refresh node");
      node = getNode(node.getPath());
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "refreshNode", node);
    return node;
  }

  /**
   * Returns a snapshot taken under the tree lock, so callers can iterate it while the map keeps
   * changing.
   */
  public synchronized ODCNodeImpl[] getAllNodes() {
    return (ODCNodeImpl[])this.nodeMap.values().toArray(nullNodeArray);
  }

  public ODCEdgeImpl[] getAllEdges()
  {
    throw new IllegalStateException("This method is no longer supported.  It should " + "no longer be called because we are using ODCGroup.");
  }

  public synchronized ODCNode createNode(String nodeName, ODCNodeType nodeType, ODCNode parentNode)
    throws ODCException
  {
    return createNode(nodeName, nodeType, parentNode, false);
  }

  /**
   * Returns the existing node at the computed path or creates one. Unlike obtainNode, no edge type
   * is checked first. If the type pair has none, newNode still maps the node, but obtainEdge
   * returns null and no parent edge is added.
   */
  public synchronized ODCNode createNode(String nodeName, ODCNodeType nodeType, ODCNode parentNode, boolean local)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "createNode", new Object[] { nodeName, nodeType, parentNode, new Boolean(local) });
    String path = parentNode == null ? "" : 
      makeNodePath(nodeName, nodeType.getName(), parentNode.getPath());
    ODCNode node = (ODCNode)this.nodeMap.get(path);
    if (node == null) node = newNode(nodeName, nodeType, parentNode, local, null);
    if (tc.isEntryEnabled()) Tr.exit(tc, "createNode", node);
    return node;
  }

  public ODCNode obtainNode(String nodeName, String nodeTypeName, String nodePath, String parentPath)
    throws ODCException
  {
    return obtainNode(nodeName, nodeTypeName, nodePath, parentPath, null);
  }

  /**
   * Get-or-create by path. An existing node is returned as is, and reports about a missing parent,
   * unknown type or missing edge type come back as null, not as exceptions. The new node is mapped
   * under the path it reports itself, not under the nodePath argument.
   */
  public synchronized ODCNode obtainNode(String nodeName, String nodeTypeName, String nodePath, String parentPath, Object attachment)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "obtainNode", new Object[] { nodeName, nodeTypeName, nodePath, parentPath });

    ODCNodeImpl node = (ODCNodeImpl)this.nodeMap.get(nodePath);
    if (node == null) {
      ODCNodeImpl parentNode = (ODCNodeImpl)this.nodeMap.get(parentPath);
      if (parentNode == null) {
        if (tc.isEntryEnabled()) Tr.exit(tc, "obtainNode", "parent node not found: " + parentPath);

        return null;
      }
      ODCNodeType nodeType = this.mgr.getNodeType(nodeTypeName);
      if (nodeType == null) {
        if (tc.isEntryEnabled()) Tr.exit(tc, "obtainNode", "unknown node type: " + nodeTypeName);

        return null;
      }

      ODCEdgeType edgeType = nodeType.getEdgeType(parentNode.getType());
      if (edgeType == null) {
        if (tc.isEntryEnabled()) Tr.exit(tc, "obtainNode", "relation " + parentNode.getType() + "-->" + nodeType + " is unknown");

        return null;
      }

      node = newNode(nodeName, nodeType, parentNode, false, attachment);
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "obtainNode", node);
    return node;
  }

  /**
   * The order matters: map insert, attach to the tree, node-add event, then parent edge. Listeners
   * and the transaction therefore see the node before its edge, and a rollback, working newest
   * first, removes the edge before the node. The attachment is copied onto both events.
   */
  private ODCNodeImpl newNode(String nodeName, ODCNodeType nodeType, ODCNode parentNode, boolean local, Object attachment)
    throws ODCException
  {
    ODCNodeImpl node = new ODCNodeImpl(nodeName, nodeType, parentNode, local);
    this.nodeMap.put(node.getPath(), node);
    node.setTree(this);
    if (tc.isDebugEnabled()) Tr.debug(tc, "newNode=" + node);

    ODCEventNodeChangeImpl event = new ODCEventNodeChangeImpl(true, node, 
      local, getCurrentTransactionName());
    if (attachment != null) event.setAttachment(attachment);
    notifyListeners(event);

    obtainEdge(parentNode, node, attachment);
    return node;
  }

  public boolean releaseNode(ODCNode node)
    throws ODCException
  {
    return releaseNode(node, null);
  }

  /**
   * Removes the node from the map, emits a removal event and detaches the node by setting its tree
   * to null; its edges are left alone. Returns false for null or for a node that is not mapped.
   * The detached state is what commitTransaction and refreshNode rely on to recognise removed
   * nodes.
   */
  public synchronized boolean releaseNode(ODCNode node, Object attachment)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "releaseNode", new Object[] { node, attachment });

    if (node == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "releaseNode - null");

      return false;
    }
    ODCNodeImpl nodeImpl = (ODCNodeImpl)node;
    if (this.nodeMap.remove(nodeImpl.getPath()) != null) {
      ODCEventNodeChangeImpl event = new ODCEventNodeChangeImpl(false, node, 
        nodeImpl.isLocal(), getCurrentTransactionName());
      if (attachment != null) event.setAttachment(attachment);
      notifyListeners(event);
      nodeImpl.setTree(null);
      if (tc.isEntryEnabled()) Tr.exit(tc, "releaseNode - released " + node);

      return true;
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "releaseNode - not found " + node);
    return false;
  }

  public synchronized boolean releaseNode(String nodePath, Object attachment)
    throws ODCException
  {
    ODCNodeImpl node = (ODCNodeImpl)this.nodeMap.get(nodePath);
    return releaseNode(node, attachment);
  }

  public ODCEdge obtainEdge(String parentPath, String childPath)
    throws ODCException
  {
    return obtainEdge(parentPath, childPath, null);
  }

  /**
   * Resolves both paths first and returns null, without an exception, if either node is missing.
   */
  public synchronized ODCEdge obtainEdge(String parentPath, String childPath, Object attachment)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "obtainEdge", new Object[] { parentPath, childPath });
    ODCNodeImpl parentNode = (ODCNodeImpl)this.nodeMap.get(parentPath);
    if (parentNode == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "obtainEdge - parent not found");

      return null;
    }
    ODCNodeImpl childNode = (ODCNodeImpl)this.nodeMap.get(childPath);
    if (tc.isDebugEnabled()) Tr.debug(tc, "parent = " + parentNode + "; child = " + childNode);

    if (childNode == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "obtainEdge - child not found");

      return null;
    }
    ODCEdge edge = obtainEdge(parentNode, childNode, attachment);
    if (tc.isEntryEnabled()) Tr.exit(tc, "obtainEdge " + edge);
    return edge;
  }

  public ODCEdge obtainEdge(ODCNode parentNode, ODCNode childNode)
    throws ODCException
  {
    return obtainEdge(parentNode, childNode, null);
  }

  /**
   * Looks up the edge type from the parent's type to the child's type and returns null if none
   * exists. addEdge returning false means the edge already exists, so no event is sent and null is
   * returned. The event is marked local when either endpoint is local.
   */
  public synchronized ODCEdge obtainEdge(ODCNode parentNode, ODCNode childNode, Object attachment)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "obtainEdge", new Object[] { parentNode, childNode, attachment });

    ODCEdgeType edgeType = parentNode.getType().getEdgeType(
      childNode.getType());
    if (edgeType == null) {
      if (tc.isEntryEnabled()) Tr.entry(tc, "edge type is not defined");

      return null;
    }
    if (((ODCNodeImpl)parentNode).addEdge((ODCNodeImpl)childNode)) {
      ODCEdgeImpl edge = 
        new ODCEdgeImpl(parentNode, childNode, edgeType);
      ODCEventEdgeChangeImpl event = new ODCEventEdgeChangeImpl(true, 
        edge, (parentNode.isLocal()) || (childNode.isLocal()), 
        getCurrentTransactionName());
      if (attachment != null) event.setAttachment(attachment);
      notifyListeners(event);
      if (tc.isEntryEnabled()) Tr.exit(tc, "obtainEdge", edge + " type=" + edgeType);

      return edge;
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "edge already exists");
    return null;
  }

  public boolean releaseEdge(String parentPath, String childPath)
    throws ODCException
  {
    return releaseEdge(parentPath, childPath, null);
  }

  /**
   * Returns false without an exception when either path is unknown.
   */
  public synchronized boolean releaseEdge(String parentPath, String childPath, Object attachment)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "releaseEdge", new Object[] { parentPath, childPath });
    ODCNodeImpl parentNode = (ODCNodeImpl)this.nodeMap.get(parentPath);
    if (parentNode == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "obtainEdge - parent not found");

      return false;
    }
    ODCNodeImpl childNode = (ODCNodeImpl)this.nodeMap.get(childPath);
    if (tc.isDebugEnabled()) Tr.debug(tc, "parent = " + parentNode + "; child = " + childNode);

    if (childNode == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "obtainEdge - child not found");

      return false;
    }
    boolean done = releaseEdge(parentNode, childNode, attachment);
    if (tc.isEntryEnabled()) Tr.exit(tc, "releaseEdge - " + done);
    return done;
  }

  public boolean releaseEdge(ODCNode parentNode, ODCNode childNode)
    throws ODCException
  {
    return releaseEdge(parentNode, childNode, null);
  }

  /**
   * The edge is removed from the parent first. An event is emitted only when the edge existed and
   * an edge type is defined for the pair, and the event is marked local when either endpoint is
   * local.
   */
  public synchronized boolean releaseEdge(ODCNode parentNode, ODCNode childNode, Object attachment)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "releaseEdge", new Object[] { parentNode, childNode });

    if (!((ODCNodeImpl)parentNode).removeEdge((ODCNodeImpl)childNode)) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "releaseEdge - edge not found");

      return false;
    }
    ODCEdgeType edgeType = parentNode.getType().getEdgeType(
      childNode.getType());
    if (edgeType == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "releaseEdge - type not found");

      return false;
    }
    ODCEdgeImpl edge = 
      new ODCEdgeImpl(parentNode, childNode, edgeType);
    ODCEventEdgeChangeImpl event = new ODCEventEdgeChangeImpl(false, edge, 
      (parentNode.isLocal()) || (childNode.isLocal()), 
      getCurrentTransactionName());
    if (attachment != null) event.setAttachment(attachment);
    notifyListeners(event);
    if (tc.isEntryEnabled()) Tr.exit(tc, "releaseEdge - done");
    return true;
  }

  /**
   * Builds "<parent>/<type>/<name>"; for example, "/cell/c1", "node" and "n1" give
   * "/cell/c1/node/n1". The result is interned, so equal paths share one String instance.
   */
  public String makeNodePath(String nodeName, String nodeTypeName, String parentPath)
    throws ODCException
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(parentPath).
      append("/").
      append(nodeTypeName).
      append("/").
      append(nodeName);
    return buffer.toString().intern();
  }

  private boolean isInTransaction()
    throws ODCException
  {
    return this.transactionStack.size() > 0;
  }

  public ODCNode getRoot() {
    return this.root;
  }

  public ODCManager getManager() {
    return this.mgr;
  }

  public File getFile() {
    return this.file;
  }

  /**
   * Setting a file writes the tree immediately, though flushToFile does so only when Save or Debug
   * tracing is on.
   */
  public void setFile(File file) {
    this.file = file;
    flushToFile();
  }

  public String getName() {
    return this.name;
  }

  /**
   * Serializes the whole tree, with a header, into the cache slot for ODCGroup.groupVersion and
   * reuses that slot until the next commit clears it. For versions below 4 the XML text goes
   * through WsGroupUtil.objectToByteArray. From version 4 on it is UTF-8 written through GZIP. A
   * groupVersion of 5 or more would be outside the five-slot array.
   */
  public synchronized byte[] getCompressedXml() throws Exception
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "getCompressedXml");

    if (this.lastCompressedXml[ODCGroup.groupVersion] != null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "getCompressedXml - (using cache) compressed size: " + this.lastCompressedXml[ODCGroup.groupVersion].length);

      return this.lastCompressedXml[ODCGroup.groupVersion];
    }

    if (ODCGroup.groupVersion < 4) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      PrintStream print = new PrintStream(new BufferedOutputStream(bout), 
        false, "UTF-8");
      printHeader(print);
      ((ODCNodeImpl)this.root).print(print, false);
      // Closing flushes the buffered stream before bout is read, so the bytes read back are
      // complete.
      print.close();

      String string = bout.toString("UTF-8");
      if (tc.isDebugEnabled()) Tr.debug(tc, string);
      this.lastCompressedXml[ODCGroup.groupVersion] = 
        WsGroupUtil.objectToByteArray(string, true);
    }
    else {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      PrintStream print = new PrintStream(new GZIPOutputStream(bout), 
        false, "UTF-8");
      printHeader(print);
      ((ODCNodeImpl)this.root).print(print, false);
      // Closing the GZIP stream writes its trailer; bout.toByteArray() is only a complete gzip
      // stream after this.
      print.close();

      if (tc.isDebugEnabled()) Tr.debug(tc, "BEGIN_TARGET_XML_BASE64:\n " + 
          Base64.encode(bout.toByteArray()) + "\n" + "END_TARGET_XML_BASE64");
      this.lastCompressedXml[ODCGroup.groupVersion] = bout.toByteArray();
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "getCompressedXml - compressed size: " + this.lastCompressedXml[ODCGroup.groupVersion].length);

    return this.lastCompressedXml[ODCGroup.groupVersion];
  }

  /**
   * Writes the XML declaration, a DOCTYPE that declares the apos and nbsp entities, and a comment
   * block. The comment gives this server's path, the current date, the generation number, the
   * group's member count, the contributor count and the contributor details. Because the date is
   * included, two serializations of the same tree differ.
   */
  protected void printHeader(PrintStream print)
    throws Exception
  {
    print.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    print.println("<!DOCTYPE target [<!ENTITY apos \"'\"> <!ENTITY nbsp \" \">]>");
    print.println("<!-- ");
    print.print("   Automatically generated by: ");
    print.println(com.ibm.ws.odc.ODCUtil.getMyServerPath());
    print.print("   Date: ");
    print.println(new Date());
    print.print("   Generation number: ");
    print.println(this.generationNumber);
    print.print("   Potential number of contributors: ");
    print.println(this.odcGroup.getCurrentMemberCount());
    print.print("   Current number of contributors: ");
    print.println(getCurrentNumberOfContributors());
    print.print("   Current contributors: ");
    print.println(getMyContributorInfoList());
    print.println(" -->");
  }

  /**
   * Rewrites the backing file in verbose form only when Save or Debug debug tracing is on, a file
   * is set and a root exists. Errors are logged as warnings and never thrown. Callers are the
   * outermost commit, rollback, setFile, and each event delivered outside a transaction.
   */
  public void flushToFile()
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "flushToFile");

    if ((!tcSave.isDebugEnabled()) && (!tcDebug.isDebugEnabled())) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "flushToFile", "debug is not enabled");

      return;
    }

    if (this.file == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "flushToFile", "no backing file");

      return;
    }
    if (this.root == null) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "flushToFile", "no root");

      return;
    }
    try {
      PrintStream stream = new PrintStream(
        new BufferedOutputStream(
        DoPrivUtil.getOutputStream(this.file), 2048));
      printHeader(stream);
      ((ODCNodeImpl)this.root).print(stream, true);
      stream.close();
    }
    catch (Exception e)
    {
      TrUtil.warning(e, this, "flushToFile", tc);
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "flushToFile");
  }

  public void print(PrintStream stream)
    throws ODCException, IOException
  {
    ((ODCNodeImpl)this.root).print(stream, false);
  }

  public void print(PrintStream stream, boolean verbose)
    throws ODCException, IOException
  {
    ((ODCNodeImpl)this.root).print(stream, verbose);
  }

  public void addListener(ODCListener listener) {
    addListener(listener, new Properties());
  }

  /**
   * ODCTransactionListeners are inserted at the front, so both commitTransaction and
   * notifyListenersNow reach them before plain listeners. Other listeners are appended in
   * registration order. The consumer status is recomputed after every change.
   */
  public void addListener(ODCListener listener, Properties properties) {
    if (tc.isEntryEnabled()) Tr.entry(tc, "addListener", listener);

    synchronized (this.listeners) {
      if ((listener instanceof ODCTransactionListener)) {
        this.listeners.add(0, listener);
        this.listenersProperties.add(0, properties);
      } else {
        this.listeners.add(listener);
        this.listenersProperties.add(properties);
      }
      updateConsumerStatus();
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "Total listeners: " + this.listeners.size());
      }
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "addListener");
  }

  /**
   * Matches by identity (==) and removes the listener and its properties at the same index,
   * keeping the two lists aligned.
   */
  public void removeListener(ODCListener listener) {
    if (tc.isEntryEnabled()) Tr.entry(tc, "removeListener", listener);

    synchronized (this.listeners) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "iterating listeners, total=" + this.listeners.size());

      for (int i = 0; i < this.listeners.size(); i++) {
        if (this.listeners.get(i) == listener) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "removing listener " + i);

          this.listeners.remove(i);
          this.listenersProperties.remove(i);
        }
      }
      updateConsumerStatus();
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "removeListener");
  }

  /**
   * The group is marked a consumer if any listener's properties have "consumer" equal to "true" or
   * absent. A listener added without properties therefore counts as a consumer. For example, a
   * single listener registered with consumer=false leads to setConsumer(false). Failures from the
   * group are logged, not thrown.
   */
  private void updateConsumerStatus() {
    try {
      boolean foundNonconsumer = false;
      for (int i = 0; i < this.listenersProperties.size(); i++)
      {
        if ((((Properties)this.listenersProperties.get(i)).getProperty("consumer", "true").equals("true")) && (!foundNonconsumer)) {
          foundNonconsumer = true;
          if (tc.isDebugEnabled()) Tr.debug(tc, "updateConsumerStatus: found consumer " + this.listeners.get(i));

          this.odcGroup.setConsumer(true);
          break;
        }
      }
      if (!foundNonconsumer) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "updateConsumerStatus: no consumers");

        this.odcGroup.setConsumer(false);
      }
    } catch (Exception e) {
      TrUtil.error(e, "failed to setConsumer status", this, "setConsumer", tc);
    }
  }

  /**
   * Runs the callback inside a local transaction named after the callback's class. Changes made
   * during the callback, including nested transactions, commit together. Any Throwable rolls the
   * transaction back and is rethrown as ODCException.
   */
  public synchronized void performTransaction(ODCTransaction transaction, Object args)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "performTransaction passback=" + args + " tx=" + transaction);

    beginTransaction(transaction.getClass().getName());
    try {
      transaction.performODCTransaction(args);
      commitTransaction();
    } catch (Throwable t) {
      TrUtil.warning(t, this, "performTransaction", tc);
      rollbackTransaction();
      if ((t instanceof ODCException)) throw ((ODCException)t);
      throw new ODCException(t);
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "performTransaction");
  }

  public void beginTransaction(String name) {
    beginTransaction(name, true);
  }

  /**
   * The same Transaction object is pushed on both stacks; commit and rollback pop transactionStack
   * first and notifyTransactionStack later.
   */
  public void beginTransaction(String name, boolean isLocal) {
    Transaction tx = new Transaction(name, ++this.generationNumber, isLocal);
    this.transactionStack.add(tx);
    this.notifyTransactionStack.add(tx);
    if (tc.isDebugEnabled()) Tr.debug(tc, "BEGIN TRANSACTION: " + tx);
  }

  /**
   * Also keeps the caller's raw events so that violation reports can list them beside the filtered
   * ones.
   */
  public synchronized void beginTransaction(String name, ODCEvent[] rawEvents, boolean isLocal)
  {
    Transaction tx = new Transaction(name, ++this.generationNumber, isLocal);
    tx.unFilteredEvents = rawEvents;
    this.transactionStack.add(tx);
    this.notifyTransactionStack.add(tx);
    if (tc.isDebugEnabled()) Tr.debug(tc, "BEGIN TRANSACTION: " + tx);
  }

  /**
   * Parallel to transactionStack, but popped only after listeners have been notified. During a
   * commit's handleEvent or handleEvents callbacks, the transaction just popped from
   * transactionStack is still on top here. getLocalTransactionName, getNotifyTransactionName and
   * isPerformingRemoteEvents read it for that reason.
   */
  public LinkedList notifyTransactionStack = new LinkedList();

  /**
   * Runs only when this tree's group is a consumer. It looks for server nodes of proxy,
   * APPLICATION_SERVER, NODE_AGENT or DEPLOYMENT_MANAGER type marked STOPPED whose member is in
   * the group and joined more than 600000 ms (10 minutes) ago. For each one it schedules a
   * HandleExtraMemberTask after ODCGroup.LEFT_GROUP_DELAY, unless one is already pending.
   */
  public void checkServerStates()
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "checkServerStates");
    if ((this.odcGroup == null) || (!this.odcGroup.isConsumer())) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "checkServerStates - not a consumer");
      return;
    }
    synchronized (this) {
      ODCHelper h = ODCHelper.getInstance();
      ODCNodeImpl[] allNodes = getAllNodes();
      for (int i = 0; i < allNodes.length; i++) {
        if (allNodes[i].getType() == h.server) {
          String serverType = (String)allNodes[i].getProperty(h.serverType);
          if ((serverType != null) && ((Util.isProxy(serverType)) || (serverType.equals("APPLICATION_SERVER")) || (serverType.equals("NODE_AGENT")) || (serverType.equals("DEPLOYMENT_MANAGER"))))
            if ((this.odcGroup != null) && (this.odcGroup.isReady())) {
              if ((allNodes[i].getType() == h.server) && ("STOPPED".equals(allNodes[i].getProperty(h.serverState)))) {
                ODCNode node = allNodes[i].getParent(h.node);
                ODCNode cell = node.getParent(h.cell);
                String serverName = allNodes[i].getName();
                // The member ID joins cell, node and server names with single backslashes; for
                // example, cell "c1", node "n1" and server "s1" give c1\n1\s1.
                String memberID = cell.getName() + "\\" + node.getName() + "\\" + serverName;
                if ((this.odcGroup.getMemberNames().contains(memberID)) && (System.currentTimeMillis() - this.odcGroup.getMemberJoinTime(memberID) > 600000L)) {
                  if (tc.isDebugEnabled()) Tr.debug(tc, "Server: " + memberID + " is in the ODCGroup but has a state " + "of " + allNodes[i].getProperty(h.serverState) + ", marking as started");

                  if (this.extraGroupMap.get(memberID) == null) {
                    HandleExtraMemberTask task = new HandleExtraMemberTask(allNodes[i].getLongName(), memberID, this.odcGroup, this);
                    timer.schedule(task, ODCGroup.LEFT_GROUP_DELAY);
                    this.extraGroupMap.put(memberID, task);
                  }
                }
              }
            }
        }
      }
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "checkServerStates");
  }

  public synchronized void commitTransaction()
    throws ODCException
  {
    commitTransaction(null);
  }

  /**
   * Violations are checked while the transaction is still on the stack, so a violation exception
   * leaves it there for the caller's rollback. An inner commit moves its events into the enclosing
   * transaction and notifies no one. An outermost commit flushes to file, filters the events,
   * notifies listeners, pops the notify stack and then reverses withheld node additions.
   */
  public synchronized void commitTransaction(ODCListener originator)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "commitTransaction from: " + originator);

    Transaction transaction = topTransaction();

    // Validation runs only once a tree builder is set and reports itself initialized; before that,
    // commits are not checked.
    if (this.treeBuilder != null) {
      if (this.treeBuilder.isInitialized()) {
        checkForViolations(transaction);
      }
    }

    ODCEvent[] array = (ODCEvent[])transaction.events.toArray(nullEventArray);
    // Every cached serialization is cleared, including for nested commits, because the tree has
    // changed even if no listener has been told yet.
    for (int i = 0; i < this.lastCompressedXml.length; i++) {
      this.lastCompressedXml[i] = null;
    }
    transaction = popTransaction();
    Transaction top = topTransaction();
    if (top != null) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "NESTED COMMIT TRANSACTION: " + 
          transaction.name + " to " + top.name);
      // Events are moved in order to the end of the enclosing transaction's list directly, so the
      // reverse-pair cancellation in addEvents is not applied across the boundary.
      for (int i = 0; i < transaction.events.size(); i++) {
        top.events.add(transaction.events.get(i));
      }
      transaction = popNotifyTransaction();
      if (tc.isEntryEnabled()) Tr.exit(tc, "commitTransaction", "returned to enclosing transaction");

      return;
    }

    if (tc.isDebugEnabled()) Tr.debug(tc, "COMMIT TRANSACTION: " + transaction);

    flushToFile();

    // node additions in the DMgr's own cell that the configuration doesn't back; reversed after notification
    List rollbackEvents = new ArrayList();

    Iterator iter = transaction.events.iterator();
    while (iter.hasNext()) {
      Object event = iter.next();
      // Events marked ignorable during performEvents are removed from the list before anyone is
      // notified.
      if (this.ignorableEvents.contains(event)) {
        iter.remove();
      }
      else if ((event instanceof ODCEventSetProperty)) {
        // A property change on a node that was removed later in the same transaction is dropped.
        ODCNode node = ((ODCEventSetProperty)event).getNode();
        if (node.getTree() == null) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "node was removed; ignoring event: " + event);
          iter.remove();
        }
      } else if ((event instanceof ODCEventNodeChange)) {
        ODCEventNodeChange eventNodeChange = (ODCEventNodeChange)event;
        // An addition of a node that was removed later in the same transaction is dropped. Node
        // removals are always kept.
        if ((eventNodeChange.isAdd()) && 
          (eventNodeChange.getNode().getTree() == null)) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "node was removed; ignoring event: " + event);
          iter.remove();
        }
        else
        {
          // In the deployment manager, remote additions of nodes in this cell are checked against
          // the tree builder's configuration. Applications that are WebSphere but not system,
          // typed servers other than GENERIC_CLUSTER_MEMBER, virtual host groups and virtual hosts
          // that the builder does not know are withheld from listeners. They are queued for
          // reversal.
          if ((this.treeBuilder != null) && (this.treeBuilder.inDMgr) && (!transaction.local) && (eventNodeChange.isAdd()) && (eventNodeChange.getNode().isOnMyCell()))
          {
            ODCHelper h = ODCHelper.getInstance();
            if (eventNodeChange.getNode().getType() == h.application) {
              if ((eventNodeChange.getNode().getBooleanProperty(h.appIsWebSphere)) && (!eventNodeChange.getNode().getBooleanProperty(h.applicationIsSystem)) && (!this.treeBuilder.applicationExists(eventNodeChange.getNode().getName())))
              {
                rollbackEvents.add(event);
                iter.remove();
              }
            } else if (eventNodeChange.getNode().getType() == h.server) {
              ODCNode node = eventNodeChange.getNode();
              if ((node.getProperty(h.serverType) != null) && (!"GENERIC_CLUSTER_MEMBER".equals(node.getProperty(h.serverType))) && (!this.treeBuilder.serverExists(node)))
              {
                rollbackEvents.add(event);
                iter.remove();
              }
            } else if (eventNodeChange.getNode().getType() == h.vhostGroup) {
              ODCNode cell = eventNodeChange.getNode().getParent(h.cell);
              if (cell != null) {
                try {
                  if (!this.treeBuilder.virtualHostGroupExists(cell, eventNodeChange.getNode())) {
                    rollbackEvents.add(event);
                    iter.remove();
                  }
                }
                catch (Exception e) {
                  throw new ODCException(e);
                }
              }
            } else if (eventNodeChange.getNode().getType() == h.vhost) {
              ODCNode vg = eventNodeChange.getNode().getParent(h.vhostGroup);
              if (vg != null) {
                ODCNode cell = vg.getParent(h.cell);
                if (cell != null)
                  try {
                    if (!this.treeBuilder.virtualHostExists(cell, eventNodeChange.getNode())) {
                      rollbackEvents.add(event);
                      iter.remove();
                    }
                  }
                  catch (Exception e) {
                    throw new ODCException(e);
                  }
              }
            }
          }
        }
      }
      else if ((event instanceof ODCEventEdgeChange)) {
        // An edge addition is dropped when either endpoint was detached later in the transaction;
        // edge removals are kept.
        ODCEventEdgeChange eventEdgeChange = (ODCEventEdgeChange)event;
        if (eventEdgeChange.isAdd()) {
          if (eventEdgeChange.getSrcNode().getTree() == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "src node removed; ignoring event: " + event);
            iter.remove();
          }
          else if (eventEdgeChange.getDstNode().getTree() == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "dst node removed; ignoring event: " + event);
            iter.remove();
          }
        }
      }
    }

    ODCEvent[] events = (ODCEvent[])transaction.events.toArray(nullEventArray);

    long notifyStartTime = System.currentTimeMillis();

    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "TRANSACTION " + transaction.generationNumber + ": event list");

      for (int j = 0; j < events.length; j++) {
        Tr.debug(tc, "   (" + j + ") " + events[j]);
      }

      Tr.debug(tc, "TRANSACTION " + transaction.generationNumber + ": notifying listeners ...");
    }

    // Listeners come from a snapshot. The originator is skipped. A transaction listener gets the
    // whole array once through handleEvents, and other listeners get each event they are
    // interested in through handleEvent. Listener exceptions are logged and never stop other
    // listeners or undo the commit.
    if (events.length != 0) {
      List listenerRecords = new LinkedList();
      ODCListener[] listeners = getListeners();
      for (int i = 0; i < listeners.length; i++) {
        ODCListener listener = listeners[i];
        ListenerActivationRecord listenerRecord = null;
        if (listener == originator) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "Not notifying event source listener: " + originator);
        }
        else {
          listenerRecord = new ListenerActivationRecord(listener.toString());
          // Per-listener statistics: an invocation count, the longest single call and the total
          // time spent on the listener, all in milliseconds.
          long listenerStartTime = System.currentTimeMillis();

          if ((listener instanceof ODCTransactionListener)) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "notify: transactionListener=" + listener + ", transaction=" + transaction.generationNumber);
            try
            {
              long invocationStartTime = System.currentTimeMillis();
              ((ODCTransactionListener)listener).handleEvents(events);
              listenerRecord.setInvocationCount(listenerRecord.getInvocationCount() + 1L);
              long invocationTime = System.currentTimeMillis() - invocationStartTime;
              if (listenerRecord.getMaxInvocationTime() < invocationTime) {
                listenerRecord.setMaxInvocationTime(invocationTime);
              }

            }
            catch (Throwable e)
            {
              TrUtil.warning(e, this, "commitTransaction", tc);
            }
          }
          else {
            for (int j = 0; j < events.length; j++) {
              ODCEvent event = events[j];
              if (!isInterested(listener, event.getEventType())) continue;
              if (tc.isDebugEnabled()) Tr.debug(tc, "notify: listener=" + listener + ", event=" + event);
              try {
                long invocationStartTime = System.currentTimeMillis();
                listener.handleEvent(event);
                listenerRecord.setInvocationCount(listenerRecord.getInvocationCount() + 1L);
                long invocationTime = System.currentTimeMillis() - invocationStartTime;
                if (listenerRecord.getMaxInvocationTime() < invocationTime) {
                  listenerRecord.setMaxInvocationTime(invocationTime);
                }
              }
              catch (Throwable e)
              {
                TrUtil.warning(e, this, "commitTransaction", tc);
              }
            }
          }
          listenerRecord.setTotalInvocationTime(System.currentTimeMillis() - listenerStartTime);

          if (!this.isStandaloneAgentTree) {
            // A trace event is fired when one listener took longer than the per-listener
            // threshold, but only with detail tracing on and only for trees that are not
            // standalone agent trees.
            long threshold = CellPropertyListener.getIndividualListenerTimeThreshold();
            long spentTime = listenerRecord.getTotalInvocationTime();
            if ((spentTime > threshold) && (tc.isDetailEnabled())) {
              String message = "Spent " + spentTime + "ms notifying listener " + listener + ", over threshold of " + threshold + "ms during transaction " + "with " + events.length + " events.  Statistics: " + listenerRecord.toString();

              Tr.fireTraceEvent(2, tc, null, message, null);
            }
          }

          listenerRecords.add(listenerRecord);
        }
      }
      // notifyStartTime is reused here to hold the total elapsed notification time in
      // milliseconds.
      notifyStartTime = System.currentTimeMillis() - notifyStartTime;

      // When the total exceeds the cell-wide threshold, the summary and every listener's
      // statistics are emitted as trace events, again only with detail tracing enabled.
      if (!this.isStandaloneAgentTree) {
        long threshold = CellPropertyListener.getTotalListenerTimeThreshold();
        if (notifyStartTime > threshold) {
          if (tc.isDetailEnabled()) {
            String message = "Spent " + notifyStartTime + "ms notifying " + listenerRecords.size() + " listeners for " + events.length + " events, over threshold of " + threshold + "ms";

            Tr.fireTraceEvent(2, tc, null, message, null);
          }
          Iterator iterator = listenerRecords.iterator();
          while (iterator.hasNext()) {
            ListenerActivationRecord listenerRecord = (ListenerActivationRecord)iterator.next();
            if (tc.isDetailEnabled()) Tr.fireTraceEvent(2, tc, null, "Listener: " + listenerRecord.getName() + " stats: " + listenerRecord.toString(), null);
          }
        }
      }

    }
    else
    {
      if (tc.isDebugEnabled()) Tr.debug(tc, "no events, so skipping listener notification");
    }

    if (tc.isDebugEnabled()) Tr.debug(tc, "TRANSACTION " + transaction.generationNumber + ": done notifying listeners");
    // Only now, after every listener has returned, does the committed transaction leave the notify
    // stack.
    transaction = popNotifyTransaction();

    // Withheld additions are undone by removing their nodes in a new local transaction, which
    // commits as its own outermost transaction and notifies listeners of the removals.
    if (rollbackEvents.size() != 0)
    {
      beginTransaction("invalid event reversal");

      Iterator iter1 = rollbackEvents.iterator();
      ODCHelper h = ODCHelper.getInstance();

      while (iter1.hasNext()) {
        ODCEventNodeChange event = (ODCEventNodeChange)iter1.next();
        if (event.getNode().getType() == h.server)
          event.getNode().remove();
        else if (event.getNode().getType() == h.application)
          event.getNode().remove();
        else if ((event.getNode().getType() == h.vhost) || (event.getNode().getType() == h.vhostGroup)) {
          event.getNode().remove();
        }
      }
      commitTransaction();
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "commitTransaction");
  }

  /**
   * Starts at -2 so that -2 + 1 never equals a real generation number, which is at least 1; the
   * first rollback therefore always dumps the tree when debug is on. After rolling back generation
   * 7, a rollback of generation 8 skips the dump. rollBackFFDCs counts the dumps taken.
   */
  protected long lastRolledbackTransaction = -2L;
  protected int rollBackFFDCs = 0;

  /**
   * Pops the top transaction and undoes its events newest first; an empty stack raises
   * IllegalStateException. With currentlyCancelingTransactions set, the undoing calls change the
   * tree but record and deliver nothing. A failure on one event is logged and the loop continues.
   * A nested rollback undoes only its own events, because an inner commit has not yet moved them
   * outward.
   */
  public void rollbackTransaction()
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "rollbackTransaction");

    Transaction transaction = popTransaction();
    if (tc.isDebugEnabled()) Tr.debug(tc, "ROLLBACK TRANSACTION: " + transaction);

    if (transaction == null) {
      throw new IllegalStateException("no transaction to rollback");
    }

    this.currentlyCancelingTransactions = true;

    try
    {
      while (transaction.events.size() > 0) {
        ODCEventImpl event = 
          (ODCEventImpl)transaction.events.remove(transaction.events.size() - 1);
        try
        {
          if (tc.isDebugEnabled()) Tr.debug(tc, "RollBackTransaction: orig event=" + event.toString());

          // After reverseEvent the branches below apply the event's reversed form: when isAdd() is
          // true the edge or node is obtained again, and otherwise it is released.
          event.reverseEvent();

          if ((event instanceof ODCEventEdgeChange)) {
            ODCEventEdgeChangeImpl edge = (ODCEventEdgeChangeImpl)event;
            if (edge.isAdd())
              obtainEdge(edge.getEdge().getSrcNode().getPath(), 
                edge.getEdge().getDstNode().getPath(), 
                edge.getAttachment());
            else
              releaseEdge(edge.parentPath, edge.childPath, edge.getAttachment());
          } else if ((event instanceof ODCEventNodeChange)) {
            ODCEventNodeChangeImpl nodeEvent = (ODCEventNodeChangeImpl)event;
            if (nodeEvent.isAdd()) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "RollBackTransaction: event=" + nodeEvent.toString() + " nc.nodeName=" + nodeEvent.nodeName + " nc.nodeTypeName=" + nodeEvent.nodeTypeName + " nc.nodePath=" + nodeEvent.getNode().getPath() + " nc.parentPath=" + nodeEvent.parentPath);

              // The node is re-created from the detached object's name, type, path and parent
              // path, and its properties are copied over; its other edges are restored by their
              // own edge events in this loop.
              ODCNode rmn = nodeEvent.getNode();
              ODCNode nn = obtainNode(
                rmn.getName(), 
                rmn.getType().getName(), 
                rmn.getPath(), 
                rmn.getParent().getPath(), 
                nodeEvent.getAttachment());
              if (nn == null) {
                if (tc.isDebugEnabled())
                  Tr.debug(tc, "obtainNode returns null");
              }
              else
                copyNodeProperties(rmn, nn);
            }
            else {
              releaseNode(nodeEvent.getNode(), nodeEvent.getAttachment());
            }
          } else if ((event instanceof ODCEventSetProperty)) {
            ODCEventSetPropertyImpl prop = (ODCEventSetPropertyImpl)event;
            // The node is refreshed first because an event undone earlier in this loop may have
            // re-created it as a new instance at the same path.
            ODCNodeType nodeType = (prop.getNode() == null) ? null : prop.getNode().getType();
            if (nodeType == null) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "node type is unknown; ignoring event: " + event);

              continue;
            }
            ODCPropertyDescriptorImpl property = 
              (ODCPropertyDescriptorImpl)nodeType.getPropertyDescriptor(prop.propertyName);
            ODCNode node = refreshNode(prop.getNode());
            if ((node == null) || (property == null)) {
              if (tc.isDebugEnabled()) Tr.debug(tc, "setProperty on an unknown node.");

              continue;
            }

            ((ODCNodeImpl)node).setProperty(prop);
          }
        }
        catch (Throwable t) {
          TrUtil.warning(t, this, "rollbackTransaction", tc);
        }
      }
      // Validation after rollback runs only with debug tracing. A violation is rethrown as
      // RuntimeException after the finally block has popped the notify stack and cleared the
      // cancel flag.
      flushToFile();
      try
      {
        if (tc.isDebugEnabled()) {
          checkForViolations(transaction);
        }
      }
      catch (ODCException e)
      {
        TrUtil.warning(e, this, "rollbackTransaction", tc);
        throw new RuntimeException(e);
      }

      // The tree dump is skipped when this rollback's generation number immediately follows the
      // previous rolled-back one, which limits dumps during runs of consecutive failures.
      if ((tc.isDebugEnabled()) && 
        (transaction.generationNumber != this.lastRolledbackTransaction + 1L)) {
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          PrintStream ps = new PrintStream(out);
          print(ps, true);
          String origTree = new String(out.toByteArray());
          TrUtil.error(
            new Exception("rollbackTransaction:" + 
            transaction.name + 
            ":" + transaction.generationNumber + 
            " Original Tree\n" + origTree), " rollbackTransaction:" + 
            transaction.name + "[" + transaction.generationNumber + "] ", this, " rollbackTransaction:" + 
            transaction.name + "[" + transaction.generationNumber + "] ", 
            tc);

          this.rollBackFFDCs += 1;

        }
        catch (Throwable t)
        {
          TrUtil.warning(t, this, 
            "rollbackTransaction: exception while " + "printing debug info", tc);
        }

      }

      this.lastRolledbackTransaction = transaction.generationNumber;
    }
    finally {
      // The notify stack is popped and the cancel flag cleared even when validation throws, so
      // later events are delivered normally.
      transaction = popNotifyTransaction();
      this.currentlyCancelingTransactions = false;
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "rollbackTransaction");
  }

  /**
   * Adds a check for server nodes. A serverType that is blank or ends with "AGENT" is exempt; any
   * other server needs a cluster node reachable through getNode. The updated violation count is
   * returned so numbering continues.
   */
  protected int specialViolations(ODCNode node, StringBuffer stack, int count)
    throws ODCException
  {
    if (node.getType() == ODCHelper.getInstance().server) {
      String serverType = node.getProperty(ODCHelper.getInstance().serverType) + 
        "";
      if ((serverType.trim().equals("")) || (serverType.endsWith("AGENT"))) {
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "server: " + node + " is exempt from checks");
        }
      }
      else if (node.getNode(ODCHelper.getInstance().cluster) == null) {
        count++;
        stack.append("\nODC violation ").append(count).
          append(": missing required parent 'cluster' on node ").append(node.getPath());
      }

    }

    return count;
  }

  /**
   * Walks every mapped node and checks required properties, required parents, required children
   * and then specialViolations, numbering each message from 1. Any violation ends in
   * throwViolationsException, so nothing is returned on failure.
   */
  private void checkForViolations(Transaction transaction) throws ODCException
  {
    String transactionName = transaction.name;
    int violationCount = 0;
    StringBuffer stack = new StringBuffer();

    addViolationPrefixInfo(transactionName, transaction.unFilteredEvents, stack);

    if (tc.isDebugEnabled()) Tr.debug(tc, "checking requirements ...");

    Iterator it = this.nodeMap.values().iterator();
    while (it.hasNext())
    {
      ODCNodeImpl node = (ODCNodeImpl)it.next();
      ODCNodeTypeImpl nodeType = 
        (ODCNodeTypeImpl)node.getType();

      ODCPropertyDescriptor[] requiredProperties = 
        nodeType.getRequiredProperties();
      for (int i = 0; i < requiredProperties.length; i++) {
        if (node.getProperty(requiredProperties[i]) == null) {
          boolean reportViolation = true;
          ODCHelper h = ODCHelper.getInstance();

          // A missing applicationIsSystem is not counted on nodes in the cell named by the
          // odc.foreign.cellName system property, which defaults to "ForeignCell".
          if (requiredProperties[i].getName().equals(h.applicationIsSystem.getName())) {
            ODCNode cell = node.getParent(h.cell);
            String foreignCell = System.getProperty("odc.foreign.cellName", "ForeignCell");
            if ((cell != null) && (cell.getName().equals(foreignCell))) {
              if (tc.isDebugEnabled()) {
                Tr.debug(tc, "missing property '" + requiredProperties[i].getName() + "' on fake node " + node.getPath());
              }

              reportViolation = false;
            }
          }

          if (reportViolation) {
            violationCount++;
            stack.append("\nODC violation ").append(violationCount).
              append(": missing required property '").append(requiredProperties[i].getName()).
              append("' on node ").append(node.getPath());
          }
        }
      }

      ODCNodeType[] requiredParents = nodeType.getRequiredParents();
      for (int i = 0; i < requiredParents.length; i++) {
        if (node.parentCount(requiredParents[i]) <= 0) {
          violationCount++;
          stack.append("\nODC violation ").append(violationCount).
            append(": missing required parent '").append(requiredParents[i].getName()).
            append("' on node ").append(node.getPath());
        }
      }

      ODCNodeType[] requiredChildren = nodeType.getRequiredChildren();
      for (int i = 0; i < requiredChildren.length; i++) {
        if (node.childCount(requiredChildren[i]) <= 0) {
          violationCount++;
          stack.append("\nODC violation ").append(violationCount).
            append(": missing required child '").append(requiredChildren[i].getName()).
            append("' on node ").append(node.getPath());
        }
      }

      violationCount = specialViolations(node, stack, violationCount);
    }

    if (violationCount > 0)
      throwViolationsException(transaction, stack);
  }

  private void addViolationPrefixInfo(String transactionName, ODCEvent[] events, StringBuffer stack)
  {
    stack.append("ODC violation from " + transactionName);
  }

  protected String lastViolation = "";

  /**
   * If the violation text equals the previous one, ignoring case, only "Repeat Violation" is
   * thrown, without an event dump. Otherwise the text is remembered and the transaction's name and
   * generation number, its filtered events and, when present, its raw events are appended. The
   * comparison uses only the violation lines, because the suffix is added after the text is
   * stored.
   */
  private void throwViolationsException(Transaction transaction, StringBuffer stack)
    throws ODCException
  {
    ODCEvent[] filtered = (ODCEvent[])transaction.events.toArray(
      nullEventArray);
    String violationString = stack.toString();
    if (violationString.equalsIgnoreCase(this.lastViolation)) {
      throw new ODCException("Repeat Violation");
    }
    this.lastViolation = violationString;
    stack.append("\nTransaction: " + transaction.name + ":" + transaction.generationNumber);

    stack.append("\nBEGIN Filtered events\n");
    for (int i = 0; i < filtered.length; i++) {
      stack.append("(").append(i + 1).append(") ").append(
        filtered[i].toString()).append("\n");
    }
    stack.append("END  Filtered events");

    ODCEvent[] raw = transaction.unFilteredEvents;
    if (raw != null) {
      stack.append("\nBEGIN Raw events\n");
      for (int i = 0; i < raw.length; i++) {
        stack.append("(").append(i + 1).append(") ").append(
          raw[i].toString()).append("\n");
      }
      stack.append("END  Raw events");
    }
    violationString = stack.toString();
    throw new ODCException(violationString);
  }

  /**
   * Returns null instead of throwing when the stack is empty; rollbackTransaction turns that null
   * into IllegalStateException.
   */
  private Transaction popTransaction() {
    if (tc.isEntryEnabled()) Tr.entry(tc, "popTransaction");

    int size = this.transactionStack.size();
    Transaction transaction = null;
    if (size > 0) {
      transaction = (Transaction)this.transactionStack.remove(size - 1);
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "popTransaction", transaction);
    return transaction;
  }

  private Transaction popNotifyTransaction() {
    if (tc.isEntryEnabled()) Tr.entry(tc, "popNotifyTransaction");

    int size = this.notifyTransactionStack.size();
    Transaction transaction = null;
    if (size > 0) {
      transaction = (Transaction)this.notifyTransactionStack.remove(size - 
        1);
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "popNotifyTransaction", transaction);
    return transaction;
  }

  private Transaction topTransaction() {
    int size = this.transactionStack.size();
    Transaction transaction;
    if (size == 0)
      transaction = null;
    else {
      transaction = (Transaction)this.transactionStack.get(size - 1);
    }
    if (tc.isDebugEnabled()) Tr.debug(tc, "top=" + transaction);
    return transaction;
  }

  /**
   * These only trace; no consumer state is changed here.
   */
  public void startConsumers() {
    if (tc.isEntryEnabled()) Tr.entry(tc, "startConsumers");
    if (tc.isEntryEnabled()) Tr.exit(tc, "startConsumers");
  }

  public void stopConsumers() {
    if (tc.isEntryEnabled()) Tr.entry(tc, "stopConsumers");
    if (!this.running) return;
    if (tc.isEntryEnabled()) Tr.exit(tc, "stopConsumers");
  }

  public synchronized ODCNodeImpl getNode(String path) {
    return (ODCNodeImpl)this.nodeMap.get(path);
  }

  public synchronized ODCNode getODCNode(String path) {
    return getNode(path);
  }

  /**
   * Like getNode, but a missing path becomes an ODCException instead of null.
   */
  public ODCNodeImpl findNode(String path) throws ODCException {
    ODCNodeImpl node = getNode(path);
    if (node == null) throw new ODCException("node not found: " + path);
    return node;
  }

  /**
   * Maps a node built elsewhere and emits an add event without any edge. Already-registered nodes,
   * or paths already taken by another node, are left unchanged without an event.
   */
  public synchronized void registerNode(ODCNode node, boolean isLocal) throws ODCException {
    ODCNodeImpl nodeImpl = (ODCNodeImpl)node;
    if (nodeImpl.isRegistered()) return;
    if (this.nodeMap.get(node.getPath()) == null) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "register " + node);
      this.nodeMap.put(node.getPath(), node);
      nodeImpl.setRegistered(true);
      notifyListeners(
        new ODCEventNodeChangeImpl(true,
        node, 
        isLocal, getCurrentTransactionName()));
    } else if (tc.isDebugEnabled()) {
      Tr.debug(tc, node + " is already registered");
    }
  }

  /**
   * Takes the node off the map and emits a removal event; edges and the node's tree reference are
   * left as they are.
   */
  public synchronized void unregisterNode(ODCNode node, boolean isLocal)
    throws ODCException
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "unregisterNode - " + node);
    ODCNodeImpl nodeImpl = (ODCNodeImpl)node;
    if (this.nodeMap.remove(node.getPath()) != null) {
      nodeImpl.setRegistered(false);
      notifyListeners(new ODCEventNodeChangeImpl(
        false, node, isLocal, getCurrentTransactionName()));
      if (tc.isEntryEnabled()) Tr.exit(tc, "unregisterNode - removed");
    } else if (tc.isEntryEnabled()) {
      Tr.exit(tc, "unregisterNode - not found");
    }
  }

  /**
   * All tree changes pass through this method. During rollback events are dropped. Otherwise the
   * event is stamped with the current generation number. Inside a transaction it is appended to
   * the top transaction, where an immediately reversing pair cancels. Outside any transaction the
   * file is flushed and the event goes at once to interested listeners, transaction listeners
   * included, one event at a time.
   */
  public void notifyListeners(ODCEvent event)
    throws ODCException
  {
    if (this.currentlyCancelingTransactions) {
      if (tc.isEntryEnabled()) Tr.exit(tc, "notifyListeners", 
          "canceling transaction");
      return;
    }

    ((ODCEventImpl)event).setGenerationNumber(this.generationNumber);

    if (this.transactionStack.size() > 0) {
      if (tc.isDebugEnabled()) {
        StringBuffer str = new StringBuffer();
        for (int i = this.transactionStack.size() - 1; i >= 0; i--) {
          str.append("--> " + this.transactionStack.get(i));
        }
        Tr.debug(tc, "in transaction " + str);
      }
      topTransaction().addEvents((ODCEventImpl)event);
    } else {
      flushToFile();
      notifyListenersNow(event);
    }
  }

  private void notifyListenersNow(ODCEvent event)
  {
    ODCEventType eventType = event.getEventType();

    ODCListener[] listeners = getListeners();
    for (int i = 0; i < listeners.length; i++) {
      if (!isInterested(listeners[i], eventType)) continue;
      try {
        listeners[i].handleEvent(event);
      }
      catch (Throwable t) {
        TrUtil.warning(t, this, "notifyListeners", tc);
      }
    }
  }

  /**
   * A null interest array means every event type; otherwise types are matched by identity.
   */
  private boolean isInterested(ODCListener listener, ODCEventType eventType) {
    ODCEventType[] types = listener.interestEventTypes();
    if (types == null) return true;
    for (int i = 0; i < types.length; i++) if (types[i] == eventType) return true;
    return false;
  }

  /**
   * The copy is taken under the listeners lock, so callbacks can add or remove listeners during
   * delivery without disturbing the loop.
   */
  private ODCListener[] getListeners()
  {
    ODCListener[] listenersArray;
    synchronized (this.listeners) {
      listenersArray = (ODCListener[])this.listeners.toArray(
        nullODCListenerArray);
    }
    return listenersArray;
  }

  public String toString() {
    return this.name;
  }

  /**
   * One unit of work: its name, generation number, local or remote origin, the events recorded so
   * far and, when created from an event array, the caller's raw events.
   */
  public static class Transaction
  {
    public final String name;
    public final long generationNumber;
    public final boolean local;
    public final LinkedList events = new LinkedList();
    public ODCEvent[] unFilteredEvents = null;

    public Transaction(String name, long generationNumber, boolean local) {
      this.name = name;
      this.generationNumber = generationNumber;
      this.local = local;
    }

    public String getName()
    {
      return this.name;
    }

    public boolean isLocal()
    {
      return this.local;
    }

    /**
     * If the new event is the reverse of the last recorded one, both disappear: the last is
     * removed and the new one is not added. For example, adding node X and then removing X leaves
     * neither event. Only the most recent event is compared, so reversing pairs separated by other
     * events are both kept.
     */
    public void addEvents(ODCEventImpl event) {
      ODCEventImpl last = (ODCEventImpl)(this.events.isEmpty() ? null : this.events.getLast());
      if ((last != null) && (event.isReverse(last))) {
        if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, 
            "addEvents: " + event + " is reverse of " + last);
        this.events.removeLast();
      } else {
        this.events.addLast(event);
      }
    }

    public String toString() {
      return this.name + ", local=" + this.local + ", genNo=" + 
        this.generationNumber;
    }
  }

  public synchronized String getCurrentTransactionName() {
    Transaction transaction = topTransaction();
    if (transaction == null) return "unknown";

    return transaction.name;
  }

  /**
   * Reads the notify stack, so it is correct inside listener callbacks. It returns null for a
   * remote transaction, the name for a local one and "unknown" when none is active.
   */
  public synchronized String getLocalTransactionName() {
    String transactionName = "unknown";
    Transaction transaction = null;
    if (this.notifyTransactionStack.size() > 0) {
      int size = this.notifyTransactionStack.size();
      transaction = 
        (Transaction)this.notifyTransactionStack.get(size - 1);
    }

    if (transaction != null) {
      if (!transaction.isLocal()) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "remoteTransactionName=" + 
            transaction.name);
        return null;
      }
      transactionName = transaction.name;
    }
    if (tc.isDebugEnabled()) Tr.debug(tc, "getLocalTransactionName=" + 
        transactionName);
    return transactionName;
  }

  /**
   * Returns "local - <name>" or "remote - <name>" for the transaction being delivered, or null
   * when none is active.
   */
  public synchronized String getNotifyTransactionName() {
    Transaction transaction = null;
    if (this.notifyTransactionStack.size() > 0) {
      int size = this.notifyTransactionStack.size();
      transaction = 
        (Transaction)this.notifyTransactionStack.get(size - 1);
    }

    if (transaction != null) {
      if (!transaction.isLocal()) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "remoteTransactionName=" + 
            transaction.name);
        return "remote - " + transaction.name;
      }
      return "local - " + transaction.name;
    }
    return null;
  }

  /**
   * True only while a non-local transaction is on the notify stack, including during listener
   * callbacks for its commit.
   */
  public synchronized boolean isPerformingRemoteEvents() {
    if (tc.isDebugEnabled()) Tr.entry(tc, "isPerformingEvents");
    int size = this.notifyTransactionStack.size();
    if (size == 0) {
      if (tc.isDebugEnabled()) Tr.exit(tc, "isPerformingEvents - no transaction - false");

      return false;
    }
    Transaction transaction = 
      (Transaction)this.notifyTransactionStack.get(size - 1);
    if (tc.isDebugEnabled()) Tr.exit(tc, "isPerformingEvents - " + !transaction.isLocal());
    return !transaction.isLocal();
  }

  private static class Save
  {
    private static final TraceComponent tc = TrUtil.register(Save.class);
  }

  private static class Debug
  {
    private static final TraceComponent tc = TrUtil.register(Debug.class);
  }

  public synchronized int getCurrentNumberOfContributors() {
    return this.currentContributors.size();
  }

  /**
   * Returns a shallow copy, so callers can iterate or change the map without touching the tree's
   * own.
   */
  public synchronized Map getCurrentContributorMap() {
    return (Map)this.currentContributors.clone();
  }

  public synchronized ODCGroupMember getContributor(String memberID) {
    return (ODCGroupMember)this.currentContributors.get(memberID);
  }

  /**
   * Keyed by member name, so adding the same member again replaces the earlier entry.
   */
  public synchronized void addContributor(ODCGroupMember member) {
    this.currentContributors.put(member.getName(), member);
    if (tc.isDebugEnabled()) Tr.debug(tc, "addContributor - " + member);
  }

  public synchronized ODCGroupMember removeContributor(String memberID)
    throws Exception
  {
    ODCGroupMember removed = (ODCGroupMember)this.currentContributors.remove(memberID);
    if (tc.isDebugEnabled()) Tr.debug(tc, "removeContributor - name=" + memberID + ", member=" + removed);

    return removed;
  }

  public synchronized void clearContributors() {
    this.currentContributors.clear();
  }

  /**
   * Counts names in the member's contributor list that are not among this tree's contributors; a
   * member with contributors {a, b, c}, where this tree has a and b, gives 1.
   */
  public synchronized int getNumberOfNewContributors(WsGroupMember _member) {
    String[] contributors = _member.getContributors();
    int cnt = 0;
    boolean isDebug = tc.isDebugEnabled();
    StringBuffer s = null;
    if (isDebug) s = new StringBuffer();
    for (int i = 0; i < contributors.length; i++) {
      if (!this.currentContributors.containsKey(contributors[i])) {
        cnt++;
        if (isDebug) {
          if (i > 0) s.append(",");
          s.append(contributors[i]);
        }
      }
    }

    if (tc.isDebugEnabled()) Tr.debug(tc, "member " + _member + " has contributions" + " from " + cnt + " contributors that I do not have: " + s.toString());

    return cnt;
  }

  public synchronized String getMyContributorList() {
    return getContributorList(this.currentContributors);
  }

  public String getContributorList(Map contributors) {
    StringBuffer buffer = new StringBuffer();
    Iterator iter = contributors.keySet().iterator();
    boolean first = true;
    while (iter.hasNext()) {
      if (!first) buffer.append(",");
      buffer.append(iter.next());
      first = false;
    }

    return buffer.toString();
  }

  public synchronized String[] getServerPathsOfMyContributors(String excludeMemberID) {
    return getServerPathsOfContributors(this.currentContributors, excludeMemberID);
  }

  /**
   * Collects each contributor's member path except excludeMemberID. For a contributor whose server
   * is NODE_AGENT or XDAGENT, every foreign server under its node is added with a trailing "/".
   * The server node is looked up with the member path minus its last character. A failure for one
   * member is reported through FFDC, and that member's own path stays in the result.
   */
  public String[] getServerPathsOfContributors(Map contributors, String excludeMemberID) {
    if (tc.isEntryEnabled()) Tr.entry(tc, "getServerPathsOfContributors - " + "size=" + contributors.size() + ", excludeName=" + excludeMemberID);

    ODCHelper h = null;
    try {
      h = ODCHelper.getInstance();
    } catch (Throwable t) {
      FFDCFilter.processException(t, getClass().getName(), "getServerPathsOfContributors", this);
    }

    Set paths = new HashSet(contributors.size());
    Iterator iter = contributors.values().iterator();
    while (iter.hasNext()) {
      ODCGroupMember who = (ODCGroupMember)iter.next();
      String memberID = who.getName();
      if (tc.isDebugEnabled()) Tr.debug(tc, "processing: " + memberID);

      if ((excludeMemberID == null) || (!excludeMemberID.equals(memberID))) {
        String path = who.getMemberPath();
        if (tc.isDebugEnabled()) Tr.debug(tc, "add path: " + path);

        paths.add(path);

        if (h != null) {
          try {
            ODCNodeImpl nodeImpl = getNode(path.substring(0, path.length() - 1));
            String serverType = (String)nodeImpl.getProperty(h.serverType);
            if (("NODE_AGENT".equals(serverType)) || 
              ("XDAGENT".equals(serverType)))
            {
              ODCNode[] foreignServers = 
                Util.getForeignServerChildren(nodeImpl.getParent(h.node), null);
              for (ODCNode foreignServer : foreignServers) {
                if (tc.isDebugEnabled()) Tr.debug(tc, "owning agent is contributing - add path: " + foreignServer.getLongName() + "/");

                paths.add(foreignServer.getLongName() + "/");
              }
            }

          }
          catch (Throwable t)
          {
            FFDCFilter.processException(t, getClass().getName(), "getServerPathsOfContributors", this);
          }
        }
      }
      else if (tc.isDebugEnabled()) {
        Tr.debug(tc, "excluding: " + memberID);
      }
    }

    String[] results = new String[paths.size()];
    System.arraycopy(paths.toArray(), 0, results, 0, paths.size());

    if (tc.isEntryEnabled()) Tr.exit(tc, "getServerPathsOfContributors");
    return results;
  }

  public synchronized String getMyContributorInfoList() {
    return getContributorInfoList(this.currentContributors);
  }

  public String getContributorInfoList(Map contributors) {
    StringBuffer buffer = new StringBuffer();
    Iterator iter = contributors.values().iterator();
    boolean first = true;
    while (iter.hasNext()) {
      if (!first) buffer.append(",");
      buffer.append(iter.next());
      first = false;
    }

    return buffer.toString();
  }

  /**
   * True only when the group is ready and every current group member name is among the contributor
   * keys.
   */
  public synchronized boolean haveContributionsFromEveryone() {
    if (this.odcGroup == null) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "haveContributionsFromEveryone - no, group is null");

      return false;
    }
    if (!this.odcGroup.isReady()) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "haveContributionsFromEveryone - no, group is not ready");

      return false;
    }
    Set all = this.odcGroup.getMemberNames();
    for (Iterator iterator = this.currentContributors.keySet().iterator(); iterator.hasNext(); ) all.remove(iterator.next());
    boolean contributing = all.isEmpty();
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "haveContributionsFromEveryone?  " + (contributing ? "Yes." : new StringBuilder().append("No.  Not yet contributing: ").append(toString(all)).toString()));
    }

    return contributing;
  }

  /**
   * Initialization is complete when this tree is not a consumer or every group member has
   * contributed. With notify, threads blocked in waitForInitializationCompletion on this monitor
   * are woken. The first completion on a deployment manager or node agent updates the license file
   * while the tree lock is still held.
   */
  public synchronized boolean isInitializationCompleteAndNotify(boolean notify)
  {
    if ((this.odcGroup.isConsumer()) && (!haveContributionsFromEveryone())) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "isInitializationCompleteAndNotify: " + "need more contributors");

      return false;
    }
    if (tc.isDebugEnabled()) Tr.debug(tc, "isInitializationComplete=true");
    if (notify) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "isInitializationComplete: notify");

      notifyAll();
    }
    if (!this.initializationIsComplete) {
      this.initializationIsComplete = true;
      if ((Util.isDmgr()) || (Util.isNodeAgent())) {
        perhapsRenameLicenseFile();
      }

    }

    return true;
  }

  /**
   * Serializes updates from several processes with an exclusive FileLock on
   * wve.ilmt.properties.lock beside the license file, then loads wve.ilmt.properties, creating it
   * if needed. This server's long name maps to the install root. The entry is removed unless this
   * is the deployment manager or its node hosts an ODR. After the license file is renamed to
   * match, the properties are stored. Errors are logged, and the finally block closes streams and
   * releases the lock.
   */
  public void perhapsRenameLicenseFile()
  {
    if (tc.isEntryEnabled()) Tr.entry(tc, "perhapsRenameLicenseFile");
    File original = getLicenseFile();
    if (original != null) {
      File parent = original.getParentFile();
      File lockFile = new File(parent, "wve.ilmt.properties.lock");
      File propsFile = new File(parent, "wve.ilmt.properties");
      RandomAccessFile randomAccessFile = null;
      FileLock lock = null;
      FileInputStream fis = null;
      FileOutputStream fos = null;
      long start = System.currentTimeMillis();
      try {
        randomAccessFile = new RandomAccessFile(lockFile, "rwd");
        lock = randomAccessFile.getChannel().lock();
        if (tc.isDebugEnabled()) Tr.debug(tc, "obtained file lock in " + (System.currentTimeMillis() - start) + "ms");

        if (propsFile.createNewFile()) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "created file: " + propsFile.getCanonicalPath());

        }
        else if (tc.isDebugEnabled()) Tr.debug(tc, "file already exists: " + propsFile.getCanonicalPath());

        fis = new FileInputStream(propsFile);
        Properties p = new Properties();
        p.load(fis);
        fis.close();
        fis = null;

        String key = TargetTree.getMyServer().getLongName();
        String value = TreeBuilderHelper.getInstance().getInstallRoot();
        if ((!Util.isDmgr()) && (!myNodeHasAnODR())) {
          Object old = p.remove(key);
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "SA: " + key + "=" + value);
            if (old != null) Tr.debug(tc, "removed existing entry:" + key + "=" + old);

          }
        }
        else
        {
          Object old = p.setProperty(key, value);
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "OP: " + key + "=" + value);
            if (old != null) Tr.debug(tc, "replaced existing entry:" + key + "=" + old);

          }
        }

        // renameLicenseFile also prunes entries whose directories no longer exist, and because p
        // is stored afterwards those entries are dropped from the file too.
        renameLicenseFile(original, p);
        fos = new FileOutputStream(propsFile);
        p.store(fos, "WVE Controller Profile List : Last updated by " + key);
        fos.close();
        fos = null;
      } catch (Exception e) {
        TrUtil.warning(e, this, "perhapsRenameLicenseFile", tc);
        if (tc.isDebugEnabled()) {
          e.printStackTrace(System.out);
        }
      } finally {
        if (fis != null) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "FileInputStream should already have been closed");
          try
          {
            fis.close();
            fis = null;
          }
          catch (IOException e) {
            if (tc.isDebugEnabled()) {
              e.printStackTrace(System.out);
            }
          }
        }
        if (fos != null) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "FileOutputStream should already have been closed");
          try
          {
            fos.close();
            fos = null;
          }
          catch (IOException e) {
            if (tc.isDebugEnabled()) {
              e.printStackTrace(System.out);
            }
          }
        }
        // The lock is released before its RandomAccessFile is closed; closing the channel would
        // otherwise release it implicitly.
        if ((lock != null) && (lock.isValid())) {
          try {
            lock.release();
            if (tc.isDebugEnabled()) Tr.debug(tc, "held file lock for " + (System.currentTimeMillis() - start) + "ms");

          }
          catch (IOException e)
          {
            if (tc.isDebugEnabled()) {
              e.printStackTrace(System.out);
            }
          }
        }
        if (randomAccessFile != null)
          try {
            randomAccessFile.close();
            randomAccessFile = null;
          }
          catch (IOException e) {
            if (tc.isDebugEnabled())
              e.printStackTrace(System.out);
          }
      }
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "perhapsRenameLicenseFile");
  }

  /**
   * Removes entries whose path does not exist; removal through the keySet iterator also removes
   * them from the Properties. With no entries left, every "OP" in the file name becomes "SA", and
   * otherwise every "SA" becomes "OP". The file is renamed only if the name changes, and the
   * original file is returned when the rename fails.
   */
  private File renameLicenseFile(File original, Properties p) {
    if (tc.isEntryEnabled()) Tr.entry(tc, "renameLicenseFile", new Object[] { original, p });

    File revised = null;
    Iterator iter = p.keySet().iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      File that = new File((String)p.get(key));
      try {
        if (!that.exists()) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "profile root does not exist:  " + key + "=" + that);

          iter.remove();
        }
      } catch (SecurityException e) {
        TrUtil.warning(e, this, "renameLicenseFile", tc);
        if (tc.isDebugEnabled())
          Tr.debug(tc, "unable to verify profile root:  " + key + "=" + that);
      }
    }
    String revisedFile = null;
    if (p.isEmpty())
    {
      revisedFile = original.getName().replace("OP", "SA");
    }
    else
    {
      revisedFile = original.getName().replace("SA", "OP");
    }

    if (!original.getName().equals(revisedFile)) {
      revised = new File(original.getParent(), revisedFile);
      if (original.renameTo(revised)) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "renamed " + 
            original + " to " + revised);
        original = revised;
      } else if (tc.isDebugEnabled()) {
        Tr.debug(tc, "FAILED to rename " + original + " to " + revised);
      }
    } else if (tc.isDebugEnabled()) {
      Tr.debug(tc, "rename not needed");
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "renameLicenseFile", original);
    return original;
  }

  /**
   * Searches <was.install.root>/properties/version for the first file named WXD*.sys2 without
   * "CG". listFiles gives no guaranteed order, so which match is chosen among several depends on
   * the file system. A missing was.install.root property raises IllegalStateException.
   */
  private File getLicenseFile() {
    if (tc.isEntryEnabled()) Tr.entry(tc, "getLicenseFile");
    File licenseFile = null;
    String installRoot = System.getProperty("was.install.root");
    if (installRoot == null) {
      throw new IllegalStateException("'was.install.root' system property was not set");
    }
    File wasInstallRoot = new File(installRoot);
    File licenseDir = new File(wasInstallRoot, "properties" + File.separator + "version");
    if (tc.isDebugEnabled()) Tr.debug(tc, "license dir: " + licenseDir);
    File[] files = licenseDir.listFiles();
    for (File f : files) {
      String fileName = f.getName();
      if ((fileName.endsWith(".sys2")) && (fileName.startsWith("WXD")) && 
        (!fileName.contains("CG"))) {
        licenseFile = f;
        break;
      }
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "getLicenseFile", licenseFile);
    return licenseFile;
  }

  /**
   * True as soon as one server child of this process's node has an ODR server type. An
   * ODCException from the lookup is rethrown unchecked.
   */
  private boolean myNodeHasAnODR() {
    try {
      ODCHelper h = ODCHelper.getInstance();
      ODCNode[] allServers = TargetTree.getMyNode().getChildren(h.server);
      for (ODCNode server : allServers) {
        String serverType = (String)server.getProperty(h.serverType);
        if (tc.isDebugEnabled()) Tr.debug(tc, "server=" + server.getPath() + ", serverType=" + serverType);

        if (Util.isODR(serverType)) {
          if (tc.isDebugEnabled()) Tr.debug(tc, "myNodeHasAnODR - true " + server.getPath());
          return true;
        }
      }
      if (tc.isDebugEnabled()) Tr.debug(tc, "myNodeHasAnODR - false");
      return false;
    } catch (ODCException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns at once if the group is disabled; otherwise it starts the group. If initialization is
   * incomplete it waits once on the tree monitor for up to timeout ms, which releases the lock so
   * group events can be applied. A timeout of 0 waits until notified. The outcome is logged, with
   * the timeout in whole seconds, for example 30000 gives 30.
   */
  public synchronized void waitForInitializationCompletion(int timeout)
    throws Exception
  {
    if (!this.odcGroup.isEnabled()) {
      if (tc.isDebugEnabled()) Tr.debug(tc, "waitForInitializationCompletion: no need to wait, odcgroup is disabled");

      return;
    }

    this.odcGroup.start();

    if (!isInitializationCompleteAndNotify(false)) {
      try {
        if (tc.isDebugEnabled()) Tr.debug(tc, "waitForInitializationCompletion:" + timeout + " waiting...");

        wait(timeout);
      } catch (InterruptedException e) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "waitForInitializationCompletion:" + timeout + " got " + e);
      }

    }

    if (isInitializationCompleteAndNotify(false))
      Tr.info(tc, "ODC_CompleteInfoReceived");
    else
      Tr.info(tc, "ODC_InCompleteInfoReceived", new Integer(timeout / 1000).toString());
  }

  private String toString(Set set)
  {
    StringBuffer buffer = new StringBuffer();
    Iterator iter = set.iterator();
    boolean first = true;
    while (iter.hasNext()) {
      if (!first) buffer.append(",");
      buffer.append(iter.next());
      first = false;
    }

    return buffer.toString();
  }

  /**
   * Copies every property by name through setProperty on the target. During rollback notifications
   * are off, so the copies are not recorded.
   */
  protected void copyNodeProperties(ODCNode from, ODCNode to)
    throws ODCException
  {
    Map props = from.getProperties();
    Iterator iter = props.keySet().iterator();
    while (iter.hasNext()) {
      String propertyName = (String)iter.next();
      to.setProperty(propertyName, props.get(propertyName));
    }
  }

  /**
   * The timer is static, so this stops scheduled work for every tree instance.
   */
  public void stop() {
    timer.cancel();
  }

  protected class CheckServerStatesTask extends TimerTask {
    private final ODCGroup odcGroup;
    private final ODCTreeImpl tree;

    public CheckServerStatesTask(ODCGroup odcGroup, ODCTreeImpl tree) {
      this.odcGroup = odcGroup;
      this.tree = tree;
    }

    /**
     * Exceptions are logged so the next run is still scheduled. A fresh task is created each time
     * because a TimerTask that has run cannot be scheduled again.
     */
    public void run() {
      if (ODCTreeImpl.tc.isEntryEnabled()) Tr.entry(ODCTreeImpl.tc, "runCheckServerStates");
      try {
        this.tree.checkServerStates();
      } catch (Exception e) {
        TrUtil.warning(e, this, "CheckServerStatesTask", ODCTreeImpl.tc);
      }
      ODCTreeImpl.this.timer.schedule(
        new CheckServerStatesTask(this.odcGroup, this.tree), 
        ODCTreeImpl.CHECK_SERVER_INTERVAL);
      if (ODCTreeImpl.tc.isEntryEnabled()) Tr.exit(ODCTreeImpl.tc, "run");
    }
  }

  protected class HandleMissingMemberTask extends TimerTask {
    private final String serverPath;
    private final String memberName;
    private final ODCGroup odcGroup;
    private final ODCTreeImpl tree;

    public HandleMissingMemberTask(String serverPath, String memberId, ODCGroup odcGroup, ODCTreeImpl tree)
    {
      this.serverPath = serverPath;
      this.memberName = memberId;
      this.odcGroup = odcGroup;
      this.tree = tree;
    }

    /**
     * Runs after a delay: it drops the member's leftGroupMap entry, then under the tree lock does
     * nothing if the node is gone, the member has rejoined or the node is already STOPPED.
     * Otherwise it marks the server down in a remote transaction, queues a tree request for the
     * member and, after the commit, tries to send that request.
     */
    public void run() { if (ODCTreeImpl.tc.isEntryEnabled()) Tr.entry(ODCTreeImpl.tc, "runHandleMissingMemberTask", new Object[] { this.serverPath, this.memberName });
      try {
        ODCTreeImpl.this.leftGroupMap.remove(this.memberName);
        synchronized (this.tree) {
          ODCHelper h = ODCHelper.getInstance();
          ODCNode node = this.tree.getNode(this.serverPath);
          if (node == null) {
            if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay server " + this.serverPath + " not found");

            if (ODCTreeImpl.tc.isEntryEnabled()) Tr.exit(ODCTreeImpl.tc, "run");
            return;
          }
          if (this.odcGroup.getMemberNames().contains(this.memberName)) {
            if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay server: " + this.memberName + " is now in the group");
          }
          else if ("STOPPED".equals(node.getProperty(h.serverState))) {
            if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay server: " + this.memberName + " is not in group and marked STOPPED");
          }
          else
          {
            this.tree.beginTransaction("group member not found", false);
            try {
              if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay Server: " + this.memberName + " is not in the ODCGroup but has a state of " + node.getProperty(h.serverState) + ", marking as stopped");

              ODCGroup.markServerDown(node, h);
              this.odcGroup.markServerForTreeRequest(this.memberName);
              this.tree.commitTransaction();
            } catch (Exception e) {
              // A failed mark-down or commit is rolled back, so its transaction does not stay open
              // and hold back later events.
              this.tree.rollbackTransaction();
              throw e;
            }
            this.odcGroup.perhapsSendGetTreeRequestNow();
          }
        }
      }
      catch (Exception e) {
        TrUtil.warning(e, this, "HandleMissingMemberTask", ODCTreeImpl.tc);
      }
      if (ODCTreeImpl.tc.isEntryEnabled()) Tr.exit(ODCTreeImpl.tc, "runHandleMissingMemberTask");
    }
  }

  protected class HandleExtraMemberTask extends TimerTask {
    private final String serverPath;
    private final String memberName;
    private final ODCGroup odcGroup;
    private final ODCTreeImpl tree;

    public HandleExtraMemberTask(String serverPath, String name, ODCGroup odcGroup, ODCTreeImpl tree)
    {
      this.serverPath = serverPath;
      this.memberName = name;
      this.odcGroup = odcGroup;
      this.tree = tree;
    }

    /**
     * Mirror of the missing-member task. It drops the pending extraGroupMap entry, then acts only
     * if the node still exists, the member is in the group and the state is not STARTED. In that
     * case it forces the state to STARTED in a remote transaction, queues a tree request, commits
     * and then tries to send the request.
     */
    public void run() {
      if (ODCTreeImpl.tc.isEntryEnabled()) Tr.entry(ODCTreeImpl.tc, "runHandleExtraMemberTask", new Object[] { this.serverPath, this.memberName });
      try {
        ODCTreeImpl.this.extraGroupMap.remove(this.memberName);
        synchronized (this.tree) {
          ODCHelper h = ODCHelper.getInstance();
          ODCNode node = this.tree.getNode(this.serverPath);
          if (node == null) {
            if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay server " + this.serverPath + " not found");

            if (ODCTreeImpl.tc.isEntryEnabled()) Tr.exit(ODCTreeImpl.tc, "run");
            return;
          }
          if (!this.odcGroup.getMemberNames().contains(this.memberName)) {
            if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay server: " + this.memberName + " is not in the group");
          }
          else if ("STARTED".equals(node.getProperty(h.serverState))) {
            if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay server: " + this.memberName + " is in group and marked STARTED");
          }
          else
          {
            this.tree.beginTransaction("extra group member found", false);
            try {
              if (ODCTreeImpl.tc.isDebugEnabled()) Tr.debug(ODCTreeImpl.tc, "Post delay Server: " + this.memberName + " is in the ODCGroup but has a state of " + node.getProperty(h.serverState) + ", marking as STARTED and requesting tree");

              // The FORCE wrapper is passed with the value, and performEvents unwraps such
              // wrappers before it compares values.
              node.setProperty(h.serverState, new ODCPropertyValueWrapper(
                "STARTED", 
                ODCPropertyValueWrapper.FORCE));
              this.odcGroup.markServerForTreeRequest(this.memberName);
              this.tree.commitTransaction();
            } catch (Exception e) {
              this.tree.rollbackTransaction();
              throw e;
            }
            this.odcGroup.perhapsSendGetTreeRequestNow();
          }
        }
      } catch (Exception e) {
        TrUtil.warning(e, this, "HandleExtraMemberTask", ODCTreeImpl.tc);
      }
      if (ODCTreeImpl.tc.isEntryEnabled()) Tr.exit(ODCTreeImpl.tc, "runHandleExtraMemberTask");
    }
  }

  /**
   * Timing data for one listener during one commit. maxInvocationTime stays -1 when the listener
   * received no event, for example when it is interested in none of the event types.
   * totalInvocationTime is set once per commit.
   */
  private class ListenerActivationRecord
  {
    private long invocationCount = 0L;
    private long maxInvocationTime = -1L;
    private long totalInvocationTime = -1L;
    private String name;

    public ListenerActivationRecord(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }

    public long getInvocationCount()
    {
      return this.invocationCount;
    }

    public void setInvocationCount(long invocationCount) {
      this.invocationCount = invocationCount;
    }

    public long getMaxInvocationTime() {
      return this.maxInvocationTime;
    }

    public void setMaxInvocationTime(long maxInvocationTime) {
      this.maxInvocationTime = maxInvocationTime;
    }

    public long getTotalInvocationTime() {
      return this.totalInvocationTime;
    }

    public void setTotalInvocationTime(long totalInvocationTime) {
      this.totalInvocationTime = totalInvocationTime;
    }

    public String toString() {
      return "Invoked: " + this.invocationCount + " times, max: " + 
        this.maxInvocationTime + "ms, total: " + this.totalInvocationTime + "ms";
    }
  }
}
