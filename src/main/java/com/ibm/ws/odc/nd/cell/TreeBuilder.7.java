package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.management.application.EditionInfo;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.applicationserver.webcontainer.WebContainer;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.jst.j2ee.application.Application;

//-------------------------------------------------
// TreeBuilder
//
public class TreeBuilder extends TreeBuilderHelper implements //
		ODCComponent, //
		ClusterObserver, //
		ODCListener {
	private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

	// virtual host groups that are not read
	protected final Set vhostExcludes = new HashSet();

	/**
	 * Holds application nodes keyed by application name, including edition composite names. A name
	 * found here counts as already read.
	 */
	protected final HashMap appsRead = new HashMap();
	protected ODCNode odcMyCell = null;

	protected final String nodesDir;

	protected ODCTreeImpl targetTree = null;
	/**
	 * While false, own-node and own-server entries are reread on lookup rather than reused.
	 */
	protected boolean initialized = false;

    /**
     * Records one pending application change. The change values are 0 added, 1 deleted and 2
     * modified, matching the repository change types as this class uses them.
     */
    protected class AppChange {
        public final String appName;
        public final int change;
        public AppChange( String appName, int change ) {
            this.appName = appName;
            this.change = change;
        }
        public boolean equals( Object o ) {
            AppChange c = (AppChange)o;
            return appName.equals( c.appName ) && change == c.change;
        }
        public String toString() {
            switch ( change ) {
                case 0: {
                    return "app doc added for app " + appName;
                }
                case 1: {
                    return "app doc deleted for app " + appName;
                }
                case 2: {
                    return "app doc modified for app " + appName;
                }
                default: {
                    return "unknown change to application " + appName;
                }
            }
        }
    }
    
	/**
	 * Returns the first WebContainer among the server's components, or null if there is none.
	 */
	protected WebContainer getWebContainer( ApplicationServer server ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getWebContainer", server );
		
		Iterator iter = server.getComponents().iterator();
		while ( iter.hasNext() ) {
			Object obj = iter.next();
			if ( obj instanceof WebContainer ) {
				if ( tc.isEntryEnabled() ) Tr.exit( tc, "getWebContainer", obj );
				return (WebContainer)obj;
			}
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getWebContainer", "null" );
		return null;
	}
    
    protected ODCNode getNodeNode( String nodeName, boolean force ) {
        return getNodeNode( odcMyCell, nodeName, force );
    }

	/**
	 * Returns the named node under parent and reads it if absent. Before initialisation, a node on
	 * this process's own node is reread to refresh it. Any failure, including a null parent, is
	 * logged as a warning and yields whatever was obtained, possibly null.
	 */
	protected ODCNode getNodeNode( ODCNode parent, String nodeName, boolean force ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getNodeNode", new Object[]{ parent, nodeName, Boolean.valueOf( force ) } );

		ODCNode nodeNode = null;
		try {
			nodeNode = parent.getNode( odc.node, nodeName );
			if ( nodeNode == null ) {
				nodeNode = readNode( parent, nodeName, force );
			} else if ( !initialized && nodeNode.isOnMyNode() ) {
				nodeNode = readNode( parent, nodeName, force ); // refresh
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getNodeNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getNodeNode", nodeNode );
		return nodeNode;
	}

	protected ODCNode getServerNode( String nodeName, String serverName, boolean force ) {
		ODCNode nodeNode = getNodeNode( nodeName, force );

		return getServerNode( nodeNode, serverName, force );
	}

	/**
	 * Returns null when nodeParent is null. Otherwise it follows the same read and refresh rule as
	 * getNodeNode, applied to this process's own server.
	 */
	protected ODCNode getServerNode( ODCNode nodeParent, String serverName, boolean force ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getServerNode", new Object[]{ nodeParent, serverName, Boolean.valueOf( force ) } );
		ODCNode serverNode = null;
		try {
			if ( nodeParent != null ) {
				serverNode = nodeParent.getNode( odc.server, serverName );
				if ( serverNode == null ) {
					serverNode = readServer( odcMyCell, nodeParent, serverName, force );
				} else if ( !initialized && serverNode.isOnMyServer() ) {
					serverNode = readServer( odcMyCell, nodeParent, serverName, force ); // refresh
				}
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getServerNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getServerNode", serverNode );
		return serverNode;
	}

	protected ODCNode getClusterNode( ODCNode parent, String name ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getClusterNode", new Object[]{ parent, name } );

		ODCNode nodeNode = null;
		try {
			if ( parent != null ) {
				nodeNode = parent.getNode( odc.cluster, name );
				if ( nodeNode == null ) {
					nodeNode = readCluster( parent, name );
				}
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getClusterNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getClusterNode", nodeNode );
		return nodeNode;
	}

	protected ODCNode getVHostGroupNode( String name ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getVhostGroupNode", name );
		// Excluded groups return null without any tree lookup or read.
		if ( vhostExcludes.contains( name ) ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "getVhostGroupNode", "excluded" );
			return null;
		}
		ODCNode ret = null;
		try {
			ret = odcMyCell.getNode( odc.vhostGroup, name );
			if ( ret == null ) {
				ret = readVirtualHostGroup( odcMyCell, name );
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getVHostGroupNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getVhostGroupNode", ret );
		return ret;
	}

	/**
	 * The node is cached before readApplication runs. If creation or reading throws, the cache
	 * entry is dropped so a later call tries again.
	 */
	protected ODCNode obtainAppNode( String appName ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "obtainAppNode", appName );

		ODCNode ret = null;
		ret = (ODCNode)appsRead.get( appName );
		if ( ret == null ) {
			try {
				ret = targetTree.createNode( appName, odc.application, odcMyCell );
				if ( ret != null ) {
					appsRead.put( appName, ret );
				}
				readApplication( odcMyCell, appName );
			} catch ( Throwable t ) {
				TrUtil.warning( t, this, "obtainAppNode:" + appName, tc );
				appsRead.remove( appName );
			}
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "obtainAppNode", ret );
		return ret;
	}
    
    protected ODCNode obtainAppNode( String appName, ApplicationDeployment dep, Application app, String earName, EARFile earFile ) {
        if ( tc.isEntryEnabled() ) Tr.entry( tc, "obtainAppNode", new Object[] { appName, dep, app, earName, earFile } );
        
        ODCNode ret = null;
        ret = (ODCNode)appsRead.get( appName );
        if ( ret == null ) {
            try {
                ret = targetTree.createNode( appName, odc.application, odcMyCell );
                if ( ret != null ) {
                    appsRead.put( appName, ret );
                }
                readApplication( odcMyCell, appName, dep, app, earName, earFile );
            } catch( Throwable t ) {
                TrUtil.warning( t, this, "obtainAppNode:" + appName, tc );
                appsRead.remove( appName );
            }
        }
        
        if ( tc.isEntryEnabled() ) Tr.exit( tc, "obtainAppNode", ret );
        return ret;
    }

	protected void removeAppNode( String appname ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "removeAppNode", appname );
		// A null name is ignored. Otherwise the cache entry and any application node in this cell
		// are removed.
		if ( appname == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "removeAppNode - null" );
			return;
		}
		try {
			appsRead.remove( appname );
			ODCNode node = odcMyCell.getNode( odc.application, appname );
			appsRead.remove( appname );
			if ( node != null ) {
				node.remove();
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "removeAppNode", tc );
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "removeAppNode" );
	}

	protected ODCNode getClusterNode( String name ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getClusterNode", name );
		ODCNode clusterNode = null;
		try {
			clusterNode = odcMyCell.getNode( odc.cluster, name );
			if ( clusterNode == null ) {
				clusterNode = readCluster( odcMyCell, name );
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getClusterNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getClusterNode", clusterNode );
		return clusterNode;
	}

	protected ODCNode getFakeClusterNode( String nodeName, String serverName ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getFakeClusterNode", new Object[]{ nodeName, serverName } );
		ODCNode clusterNode = null;
		// The single-server cluster is named "node:server", for example "n1:s1". It is marked not
		// real, and it copies serverType only if its type declares that property.
		String clusterName = nodeName + ":" + serverName;
		try {
			clusterNode = targetTree.createNode( clusterName, odc.cluster, odcMyCell );
			clusterNode.setProperty( odc.clusterType, "single-server" );
			clusterNode.setBooleanProperty( odc.clusterIsReal, false );
			ODCNode serverNode = getServerNode( nodeName, serverName, true );
			if ( serverNode != null ) {
				ODCPropertyDescriptor pdn = clusterNode.getType().getPropertyDescriptor( "serverType" );
				if ( pdn != null ) {
					clusterNode.setProperty( pdn, serverNode.getProperty( odc.serverType ) );
				}
				clusterNode.addNode( serverNode );
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getFakeClusterNode", tc );
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getFakeClusterNode", clusterNode );
		return clusterNode;
	}
	//-------------------------------------------------------------------------
	// propertyChange
	//
	public void propertyChange( PropertyChangeEvent pce ) {
		// The event's new value is expected to be the server state as a String.
		String state = (String)pce.getNewValue();
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "propertyChange server state: " + state );
		setMyServerState( state );
	}

	//--------------------------------------------------------
	// configChanged
	public void configChanged( ConfigRepositoryEvent rcre ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "configChanged", rcre );

		// One tree transaction covers all changes in an event. If any handler throws, the
		// transaction is rolled back and the whole tree is rebuilt. A failure in that rebuild is
		// only reported to FFDC and never propagates to the notifier.
		synchronized ( targetTree ) {
			targetTree.beginTransaction( "TreeBuilder.configChanged" );
			try {
				handleConfigChange( rcre );
				targetTree.commitTransaction();
			} catch ( Throwable t ) {
			    TrUtil.warning( t, this, "TreeBuilder.configChanged", tc );
				// roll back the failed transaction
				targetTree.rollbackTransaction();
				// then rebuild the tree
				if ( tc.isEntryEnabled() ) Tr.debug( tc, "Fail to handle ConfigChange - starting to rebuild TargetTree" );
				try {
					refresh();
				} catch ( Exception e ) {
                    FFDCFilter.processException( e, "TreeBuilder.configChanged", "2473" );
				}
			}
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "configChanged" );
	}

	public void handleConfigChange( ConfigRepositoryEvent rcre ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "handleConfigChange", rcre );
		ConfigChangeNotifier[] changes = rcre.getChanges();

		// dump all the changes to trace
		if ( tc.isEntryEnabled() ) {
			for ( int i = 0; i < changes.length; i++ ) {
				Tr.debug( tc, "\n" +
				        "i=" + i + " " +
				        "type=" + changes[ i ].getChangeType() + " " +
				        "uri=" + changes[ i ].getUri() );
			}
		}

		// This map is shared by handleDocChange and the post-processing step. Application changes
		// are collected in "app_changes" and applied only after every document in the event has
		// been seen.
		List l = new ArrayList();
		HashMap params = new HashMap();
		params.put( "app_changes", l );
		params.put( "servicepolicy_update_reqd", Boolean.FALSE );
		params.put( "nodegroup_update_reqd", Boolean.FALSE );

		for ( int i = 0; i < changes.length; i++ ) {
			ConfigChangeNotifier ccn = changes[ i ];
			if ( tc.isDebugEnabled() ) Tr.debug( tc, "change=" + ccn );
			// if a change other than a delete is followed by a delete of the
			// same document in this transaction, ignore the earlier change
			if ( ccn.getChangeType() != 1 &&
			        deletedLater( ccn.getUri(), i + 1, changes ) ) { // start at next event
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "ignore this event because this document was deleted later in the same transaction" );
				continue;
			}
			handleDocChange( ccn, params );
		}
		// post-processing is skipped on proxies
		if (!Util.isProxy()) {
			// On proxies the collected application changes are never applied.
			doConfigChangePostProcessing( odcMyCell, params );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleConfigChange" );
	}

	/**
	 * Reports whether a delete (change type 1) of exactly this URI appears at or after startIndex.
	 * URIs are compared as received, before any slash normalisation.
	 */
	protected boolean deletedLater( String uri, int startIndex, ConfigChangeNotifier[] changes ) {
		for ( int i = startIndex; i < changes.length; i++ ) {
			ConfigChangeNotifier ccn = changes[ i ];
			if ( ( ccn.getChangeType() == 1 )
			        && ( ccn.getUri().equals( uri ) ) ) {
				return true;
			}
		}
		return false;
	}

	protected void handleDocChange( ConfigChangeNotifier ccn, HashMap params ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "handleDocChange", ccn );
		// Collapses repeated slashes and drops a leading one, so "/cells//c1/cell.xml" becomes
		// "cells/c1/cell.xml". The handlers split on "/" and expect "cells" at index 0.
		String uri = ccn.getUri().replaceAll( "//+", "/" );
		if ( uri.startsWith( "/" ) ) uri = uri.substring( 1 );
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "change uri: " + uri );

        // proxies other than a DMZ ODR do not process document changes here
		if (!Util.isProxy() || Util.isDMZOdr()) {
		    
		
		// Only the first matching branch runs, so the order of these tests decides which handler
		// sees a URI.
		if ( uri.endsWith( "/cell.xml" ) ) {
			handleCellChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/cluster.xml" ) ) {
			handleClusterChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/node.xml" ) && uri.indexOf( "/nodes/" ) != -1 ) {
			handleNodeChange( uri, ccn.getChangeType() );
		} else if ( uri.startsWith( nodesDir ) && uri.endsWith( "/server.xml" ) ) {
			handleServerChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/serverindex.xml" ) ) {
			handleServerIndexChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/virtualhosts.xml" ) ) {
			readVirtualHostGroups( odcMyCell );
		} else if ( uri.startsWith( applicationsDir ) ) {
			List l = (List)params.get( "app_changes" );
			String appname = null;
            String fileSep = "/";
            String[] uriParts = uri.split(fileSep);
			// The code treats the segment right after applicationsDir as the application
			// directory. With edition support off, its last four characters are stripped, so
			// "foo.ear" gives the application name "foo".
			String appdirName = uriParts[3];
			if (EditionHelper.isEditionSupportEnabled()) {
				if (uri.endsWith("ibm-edition-metadata.props")) {
					int changeType = ccn.getChangeType();
					// A delete of the edition metadata file is ignored.
					if (changeType == 1) {
						// ignore the delete of the edition metadata
						return;
					}
					// Each edition of the changed application gets its own entry under its
					// composite name. The return below keeps the metadata file from also taking
					// the single-application path.
					EditionInfo[] info = EditionHelper.getApplicationEditions(appdirName.substring(0, appdirName.length() - 4));
					for (int i = 0; i < info.length; i++) {
						String editionAppName = EditionHelper.getCompositeName(info[i].getAppName(), info[i].getEdition());
						if (ownsConfig || appsRead.get(editionAppName) != null) {
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "change to application " + editionAppName);
							}
							boolean alreadyFlagged = false;
							// see if there is an entry for this app already
							for (int j = 0; j < l.size(); j++) {
								AppChange ac = (AppChange)l.get(j);
								if (editionAppName.equals(ac.appName)) {
									if (changeType == ac.change) {
										alreadyFlagged = true;
										if (tc.isDebugEnabled()) {
											Tr.debug(tc, "event already exists: " + ac);
										}
										break;
									}
								}
							}
							if (!alreadyFlagged) {
								AppChange newAc = new AppChange(editionAppName, changeType);
								l.add(newAc);
								if (tc.isDebugEnabled()) {
									Tr.debug(tc, "new event: " + newAc);
								}
							}
						} else if (tc.isDebugEnabled()) {
							Tr.debug(tc, "edition '" + editionAppName + "' not read; ignoring app change");
						}
					}
					return;
				}
				String deltaDirName = applicationsDir + appdirName + fileSep + "deltas" + fileSep;
				if (uri.indexOf(deltaDirName) != -1) {
					// ignore changes to delta files
					return;
				}
				if (uri.endsWith(".ear")) {
					// for an .ear file the app name is at index 4, without its extension
					appname = uri.split(fileSep)[4];
					appname = appname.substring(0, appname.length() - 4);
				} else {
					appname = uri.split(fileSep)[5];
				}
			} else {
				appname = appdirName.substring( 0, appdirName.length() - 4 );
			}

			int changeType = ccn.getChangeType();
			if ( tc.isDebugEnabled() ) Tr.debug( tc, "change to application " + appname );
			// A delete counts as an application delete only when it is deployment.xml. Deletes of
			// other files in the application directory are dropped.
			if ( changeType == 1 &&
			        !uriParts[uriParts.length -1].equals( "deployment.xml" )) {
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "ignoring delete of " + uri );
				return;
			}

			// Changes are recorded only when this process owns the configuration or has already
			// read the application into appsRead.
			if ( !( ownsConfig || appsRead.get( appname ) != null ) ) {
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "application '" + appname + "' not read; ignoring app change" );
				return;
			}

			// see if there is an entry for this app already
			boolean alreadyFlagged = false;
			for ( int j = 0; j < l.size(); j++ ) {
				AppChange ac = (AppChange)l.get( j );
				if ( appname.equals( ac.appName ) ) {
					if ( changeType == ac.change ) {
						alreadyFlagged = true;
						if ( tc.isDebugEnabled() ) Tr.debug( tc, "event already exists: " + ac );
						break;
					}
				}
			}
			if ( !alreadyFlagged ) {
				AppChange newAc = new AppChange( appname, changeType );
				l.add( newAc );
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "new event: " + newAc );
			}
		} else {
			if ( tc.isDebugEnabled() ) {
				Tr.debug( tc, "Could not process " + ccn );
			}
		}
		}
	}

	/**
	 * Change codes follow AppChange: 0 added, 1 deleted, 2 modified. Add and modify both reread
	 * the application. A delete acts only if the application node exists in the given cell.
	 */
	protected void doConfigChangePostProcessing( ODCNode cell, HashMap params ) throws Exception {
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "doConfigChangePostProcessing: processing application changes" );
		List l = (List)params.get( "app_changes" );
		// apply the collected application changes
		for ( Iterator i = l.iterator(); i.hasNext(); ) {
			AppChange ac = (AppChange)i.next();
			if ( tc.isDebugEnabled() ) Tr.debug( tc, "appchange:" + ac );

			switch ( ac.change ) {
				case 0: {
					readApplication( cell, ac.appName );
					break;
				}
				case 2: {
					readApplication( cell, ac.appName );
					break;
				}
				case 1: {
					ODCNode n = cell.getNode( odc.application, ac.appName );
					if ( n != null ) {
						handleAppNodeDeletion( n );
					}
					break;
				}
			}
		}
	}

	//-------------------------------------------------------------------
	// handleCellChange
	//
	protected void handleCellChange( String uri, int changeType ) throws Exception {
		if ( tc.isDebugEnabled() ) {
			Tr.debug( tc, "handleCellChange", new Object[]{ uri, Integer.valueOf( changeType ) } );
		}

		// extract the cell name
		String[] parts = uri.split( "/" );
		String cell = null;
		// For "cells/c1/cell.xml" the parts are ["cells", "c1", "cell.xml"], giving c1. Any URI
		// not rooted at "cells" is ignored.
		if ( parts.length > 1 && parts[ 0 ].equalsIgnoreCase( "cells" ) ) {
			cell = parts[ 1 ];
		}
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "cellName=" + cell );
		if ( cell == null ) {
			return;
		}

		// Change types other than 0, 1 and 2 throw. Inside configChanged that causes a rollback
		// and a full refresh.
		switch ( changeType ) {
			case 0: {
				// recreate the cell in the tree
				readCell( targetTree.getRoot(), cell );
				break;
			}
			case 1: {
				// don't do anything if cell.xml is deleted
				break;
			}
			case 2: {
				ODCNode cellNode = targetTree.getRoot().getNode( odc.cell, cell );

				if ( tc.isDebugEnabled() ) Tr.debug( tc, "cell=" + cellNode );
				// reread cell.xml
				if ( cellNode != null ) {
					readCellXml( cellNode );
				}
				break;
			}
			default: {
				throw new IllegalStateException( "unknown change type: " + changeType );
			}
		}

		if ( tc.isDebugEnabled() ) Tr.debug( tc, "handleCellChange complete" );
	}

	//-------------------------------------------------------------------
	// handleServerChange
	//
	protected void handleServerChange( String uri, int changeType ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "handleServerChange", new Object[]{ uri, Integer.valueOf( changeType ) } );

		// extract the cell, node and server names
		String[] parts = uri.split( "/" );
		String cell = null;
		String node = null;
		String server = null;
		// Parts are counted from the end. For ".../cells/c1/nodes/n1/servers/s1/server.xml",
		// offset -6 is c1, -4 is n1 and -2 is s1. If any marker segment does not match, all three
		// names stay null.
		if ( parts.length > 6 && parts[ parts.length - 7 ].equalsIgnoreCase( "cells" ) && parts[ parts.length - 5 ].equalsIgnoreCase( "nodes" ) && parts[ parts.length - 3 ].equalsIgnoreCase( "servers" ) ) {
			cell = parts[ parts.length - 6 ];
			node = parts[ parts.length - 4 ];
			server = parts[ parts.length - 2 ];
		}
		if ( cell == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange: cellName is ", cell );
			return;
		}
		if ( node == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange: nodeName is ", node );
			return;
		}
		if ( server == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange: serverName is ", server );
			return;
		}
		if ( !shouldReadServer( cell, node, server ) ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange", "ignore change" );
			return;
		}

		// look up the existing tree nodes without creating them
		ODCNode cellNode = targetTree.getRoot().getNode( odc.cell, cell );
		ODCNode nodeNode = null;
        if ( cellNode != null ) {
            nodeNode = cellNode.getNode( odc.node, node );
        }
		ODCNode serverNode = null;
		if ( nodeNode != null ) {
			serverNode = nodeNode.getNode( odc.server, server );
		}


		if ( tc.isDebugEnabled() ) {
			Tr.debug( tc, "cell=" + cellNode + ", node=" + nodeNode + ", server=" + serverNode );
		}

		switch ( changeType ) {
			case 1: {
				if ( serverNode != null ) {
					nodeNode.removeNode( serverNode );
				}

				// make sure there's no single server fake cluster entry
				if ( cellNode != null && nodeNode != null && serverNode != null ) {
					// This is the same "node:server" name that getFakeClusterNode builds, so
					// removing the server also removes its single-server cluster.
					String clusterName = nodeNode.getName() + ":" + serverNode.getName();
					ODCNode clusterEntry = cellNode.getChild( odc.cluster, clusterName );
					if ( tc.isDebugEnabled() ) Tr.debug( tc, "handleServerChange: clusterEntry=" + clusterEntry + " for clusterName=" + clusterName );
					if ( clusterEntry != null ) {
						cellNode.removeNode( clusterEntry );
					}
				}
				break;
			}
			case 0:
			case 2: {
				// Only the highest missing level is read. The debug text states that this load
				// also covers the levels below it.
				if ( cellNode == null ) {
					if ( tc.isDebugEnabled() ) {
						Tr.debug( tc, "Server change: Cell does not exist for the server: " + uri + ". Loading cell, node and server" );
					}
					readCell( targetTree.getRoot(), cell );
				} else if ( nodeNode == null ) {
					if ( tc.isDebugEnabled() ) {
						Tr.debug( tc, "Server change: Node does not exist for the server: " + uri + ". Loading node and server" );
					}
					nodeNode = readNode( cellNode, node, false );
				} else {
					serverNode = readServer( cellNode, nodeNode, server, false );
				}
				break;
			}
			default: {
				throw new IllegalStateException( "unknown change type: " + changeType );
			}
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange" );
	}

}
