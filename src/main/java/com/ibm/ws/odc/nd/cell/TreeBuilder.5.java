package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.WebModuleRef;
import com.ibm.etools.portletapplication.Portlet;
import com.ibm.etools.portletapplication.PortletApplication;
import com.ibm.etools.portletapplicationext.PortletApplicationExtension;
import com.ibm.websphere.management.application.AppManagementHelper;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.management.application.EditionInfo;
import com.ibm.websphere.models.config.appcfg.ApplicationConfig;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.models.config.appdeployment.DeploymentTarget;
import com.ibm.websphere.models.config.appdeployment.DeploymentTargetMapping;
import com.ibm.websphere.models.config.appdeployment.ModuleDeployment;
import com.ibm.websphere.models.config.appdeployment.ServerTarget;
import com.ibm.websphere.models.config.applicationserver.webcontainer.Cookie;
import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.commonarchivecore.looseconfig.internal.LooseConfigRegister;

/**
 * This builds the ODC tree from the repository and then listens
 * for changes and updates the tree accordingly.  This
 * implementation only adds WEB and EJB module nodes on the tree
 * when associated cluster(s) exist.
 */
public class TreeBuilder extends TreeBuilderHelper
    implements ODCComponent, ClusterObserver, ODCListener {
    private static final TraceComponent tc
        = TrUtil.register(TreeBuilder.class);

    /**
     * This is the platform file separator, used to build repository resource paths.
     */
    protected static final String SEP = File.separator;

    /**
     * These stay null until set by other code; getTargetClusters relies on them on some paths.
     */
    protected ODCNode odcMyCell = null;
    protected ODCNode odcMyNode = null;
    protected ODCNode odcMyServer = null;

    protected ODCTreeImpl targetTree = null;

    // processes web and ejb modules, this is called once per application
    protected ODCNode readApplication(ODCNode odcApplications,
                                      String appName,
                                      ApplicationDeployment appDep,
                                      Application appJ2ee,
                                      String applicationUri,
                                      EARFile ourThreadEarFile) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readApplication", new Object[] {odcApplications, appName, appDep, appJ2ee, applicationUri, ourThreadEarFile});
        boolean isSystemApp = AppManagementHelper.isSystemApp(applicationUri) || isSystemApp(appName);
        if (tc.isDebugEnabled()) Tr.debug(tc, "Secondary systemapp check: " + isSystemApp);
        
        // In the case of an OSGi Application, the appDep will be null...
        if (appDep == null) {
        	if (tc.isDebugEnabled()) Tr.debug(tc, "ApplicationDeployment is null, so exiting..probably OSGI app");
        	// Callers must accept a null result; nothing is created or removed in the tree for
        	// such an application.
        	return null;
        }

        // System apps keep an empty deploymentsDir, so the portlet descriptor path then starts
        // with a separator. For appName "shop" on a '/' platform the value is "deployments/shop".
        String deploymentsDir = "";
        if (isSystemApp == false) {
            deploymentsDir = "deployments" + SEP + appName;
        }

        ODCNode odcApp = null;
        String appSessionRouteCookie = null;
        SessionManager smf = null;
        try {
            ConfigRoot configRoot = getRepository(odcApplications.getName(), null, null).getConfigRoot();
            String[] theAppAndEdition = null;
            // With edition support, only the base name from getAppAndEdition names the EAR, so
            // every edition of an application points at the same binaries name.
            if (EditionHelper.isEditionSupportEnabled() && !isSystemApp) {
                theAppAndEdition = EditionHelper.getAppAndEdition(appName);
                // This corresponds to the binariesURL
                configRoot.setValue(1, theAppAndEdition[0] + ".ear");
            } else
                configRoot.setValue(1, appName + ".ear");
            // only the first application config is used
            EList el = appDep.getConfigs();
            // The loop exits on its first pass, so ac is simply the first config, or null when
            // there are none.
            ApplicationConfig ac = null;
            if (el != null && el.size() > 0) {
                for (int i = 0; i < el.size(); i++) {
                    ac = (ApplicationConfig) el.get(i);
                    break;
                }
            }
            if (ac != null) {
                smf = ac.getSessionManagement();
                // A cookie name is only taken when cookies are enabled and default cookie settings
                // exist; otherwise the override below is cleared.
                if (smf.isEnableCookies()) {
                    Cookie scoreCookie = smf.getDefaultCookieSettings();
                    if (scoreCookie != null) {
                        appSessionRouteCookie = scoreCookie.getName();
                    }
                }
            }

            // add (or update in case a type changes) the application
            odcApp = targetTree.createNode(appName, odc.application, odcApplications);

            odcApp.setBooleanProperty(odc.applicationIsSystem, isSystemApp);

            // The node is taken from the return value, so an override may replace the application
            // node used from here on.
            odcApp = setIsHiddenApp(odcApp, applicationUri);
            // reset the session route cookie any time we change the application

            // trying to set an indexed, or pattern property to null resets it to
            // an empty array or an empty Map. One can only "unset" non pattern
            // properties via setProperty.
            ODCPropertyDescriptor pd = odcApp.getType().getPropertyDescriptor("sessionAffinityCookies");
            // appSessionRouteCookie is only non-null when smf was read. The override also needs
            // session management enabled, so a cookie name alone does not set it.
            if (appSessionRouteCookie != null && smf.isEnable()) {
                odcApp.setProperty(odc.appSessionAffinityCookie, appSessionRouteCookie);
                odcApp.setProperty(pd, appSessionRouteCookie);
                odcApp.setBooleanProperty(odc.appSessionOverride, true);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "application " + appName + " session affinity cookie names changed to " + appSessionRouteCookie);
                }
            }
            // default is no override
            else {
                // if property is pattern property just unset it
                odcApp.setProperty(pd, null);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "application " + appName + " session affinity cookie names cleared");
                }
            }
            // Only the process that owns the config stamps the change time, and every read of the
            // application resets it to the current time.
            if (ownsConfig) {
                // set the base as "now" when we discover the application
                odcApp.setProperty(odc.appLastChangeTime, new Long(System.currentTimeMillis()));
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "application " + appName + " has changed at " + System.currentTimeMillis());
                }
            }

            // theAppAndEdition is only filled when edition support is on for a non-system app. The
            // edition is taken from the name even if no state is found below.
            if (theAppAndEdition != null && !isSystemApp) {
                odcApp.setProperty(odc.appEdition, theAppAndEdition[1]);
                EditionInfo[] editions = EditionHelper.getApplicationEditions(theAppAndEdition[0]);
                for (int i = 0; i < editions.length; ++i) {
                    // Editions are matched to appName ignoring case. If none matches, appState is
                    // left as it was.
                    if (EditionHelper.getCompositeName(editions[i].getAppName(), editions[i].getEdition()).equalsIgnoreCase(appName)) {
                        odcApp.setProperty(odc.appState, editions[i].getEditionState());
                        break;
                    }
                }
            }

            // The root is the text before the first "-edition", so "shop-edition2.0" gives "shop".
            // A name without it is kept whole.
            odcApp.setProperty(odc.appRoot, appName.split("-edition")[0]);

            // done recording Application level stuff

            // now process the modules
            Set allModules = getNodes(odcApp, odc.webModule);
            allModules.addAll(getNodes(odcApp, odc.ejbModule));

            List deployedModules = appDep.getModules();
            //Walk through the configuration-defined collection of modules and create ODC nodes for web modules.
            for (int i = 0; i < deployedModules.size(); i++) {
                ModuleDeployment dDep = (ModuleDeployment) deployedModules.get(i);
                ODCNode odcWeb = null;
                String moduleUri = null;
                try {
                    // user could have mucked with config to remove a module 
                    // or the module could be bad
                    Module eJ2ee = appJ2ee.getModule(dDep.getUri(), dDep.getAltDD());
                    // A module named in deployment.xml but missing from the application is
                    // skipped, so its stale node goes in the final sweep.
                    if (eJ2ee == null) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "module " + dDep.getUri() + " not found");
                        continue;
                    } else if (eJ2ee.isWebModule() != true) {
                        continue; // not a web module
                    }
                    moduleUri = dDep.getUri();
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "processing module " + moduleUri);
                    }

                    //Get the cluster targets of the current dDep.
                    ODCNode[] clusters = getTargetClusters(dDep, isSystemApp);

                    //If there are no cluster targets, then continue.
                    if (clusters.length == 0) {
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "module " + eJ2ee.getUri() + " not deployed to cluster or server");
                        }
                        continue;
                    }

                    // We have a J2EE module and some clusters finally...
                    if (shouldReadModule(odcApp, clusters, eJ2ee, allModules) == true) {
                        // we either have a new module or one for which ODC 
                        // thinks needs to be updated.
                     	odcWeb = processWebModule(configRoot,
                                                   dDep,
                                                   eJ2ee,
                                                   moduleUri,
                                                   allModules,
                                                   clusters,
                                                   odcApp,
                                                   ourThreadEarFile,
                                                   deploymentsDir,
                                                   deployedModules);                      
                        // System apps seen in the deployment manager are also wired to this
                        // process's server, but only when a module node was actually produced.
                        if (isSystemApp) {
                            if (inDMgr) {
                                if (odcWeb != null) {// Was it actually installed on the server? If so odcWeb != null
                                    // for ODC purposes, wire to the server
                                	odcWeb.addNode(odcMyServer);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // remove the webModule. This is simplest. Remove
                    // all child nodes. 
                    //If all work above was successful, moduleUri is not null and odcWeb has it's type set.
                    //Otherwise, if an error occured prior to that, then moduleUri is null and odcWeb is unknown.
                    if (moduleUri != null) {
                        // The node is removed only when moduleUri was set. On an earlier failure
                        // nothing is removed here, and any existing node for the module is left in
                        // allModules for the final sweep.
                        odcWeb = odcApp.getNode(odc.webModule, moduleUri);
                        if (odcWeb != null) {
                            odcWeb.remove();
                        }
                    }
                    // The failure is only logged, and the loop continues with the next module, so
                    // one bad module does not drop the rest of the application.
                    TrUtil.warning(t, this, "readWebModule remove: " + odcWeb, tc);
                }
            }

            //Walk through the configuration-defined collection of modules and create ODC nodes for ejb modules.
            for (int i = 0; i < deployedModules.size(); i++) {
                ModuleDeployment dDep = (ModuleDeployment) deployedModules.get(i);
                ODCNode odcWeb2 = null;
                String moduleUri = null;
                try {
                    // user could have mucked with config to remove a module 
                    // or the module could be bad                    
                    Module eJ2ee = appJ2ee.getModule(dDep.getUri(), dDep.getAltDD());
                    if (eJ2ee == null) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "module " + dDep.getUri() + " not found");
                        continue;
                    } else if (eJ2ee.isEjbModule() != true) {
                        continue; // not a ejb module
                    }
                    moduleUri = dDep.getUri();
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "processing module " + moduleUri);
                    }

                    //Get the cluster targets of the current dDep.
                    ODCNode[] clusters = getTargetClusters(dDep, isSystemApp);

                    //If there are no cluster targets, then continue.
                    if (clusters.length == 0) {
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "module " + eJ2ee.getUri() + " not deployed to cluster or server");
                        }
                        continue;
                    }

                    // we have a J2EE module and some clusters
                    if (shouldReadModule(odcApp, clusters, eJ2ee, allModules) == true) {
                        // we either have a new module or one for which ODC 
                        // thinks needs to be update. 
                        odcWeb2 = processEjbModule(configRoot,
                                                        eJ2ee,
                                                        moduleUri,
                                                        allModules,
                                                        clusters,
                                                        odcApp,
                                                        ourThreadEarFile,
                                                        dDep,
                                                        appName,
                                                        deployedModules);
                        if (isSystemApp) {
                            if (inDMgr) {
                                if (odcWeb2 != null) {// Was it actually installed on the server? If so odcWeb2 != null
                                    // for ODC purposes, wire to the server                                        
                                	odcWeb2.addNode(odcMyServer);
                                }
                            }
                        }

                    }
                } catch (Throwable t) {
                    // remove the ejbModule. This is simplest. Remove
                    // all child nodes. 
                    //If all work above was successful, moduleUri is not null and odcWeb2 has it's type set.
                    //Otherwise, if an error occured prior to that, then moduleUri is null and odcWeb2 is unknown.
                    if (moduleUri != null) {
                        // Same rule as the web pass. An earlier failure leaves the node to the
                        // final sweep instead of removing it here.
                        odcWeb2 = odcApp.getNode(odc.ejbModule, moduleUri);
                        if (odcWeb2 != null) {
                            odcWeb2.remove();
                        }
                    }
                    TrUtil.warning(t, this, "readEjbModule remove:" + odcWeb2, tc);
                }
            }

            // remove any modules in set
            if (tc.isDebugEnabled())
                Tr.debug(tc, "removing modules which no longer exist");
            // Every node left in allModules after both passes is removed from the application. A
            // module that was skipped, missing, untargeted or failed early stays in the set and is
            // dropped here, unless the per-module processing took it out.
            for (Iterator it = allModules.iterator(); it.hasNext();) {
                ODCNode odcModule = (ODCNode) it.next();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "remove " + odcModule);
                odcApp.removeNode(odcModule);
            }
        } catch (Throwable t) {
            // this scenario will occur if getRepository above throws some exception
            // we remove the entire application (recursively all modules are removed
            // as well) if operation is interrupted.
            if (tc.isDebugEnabled())
                t.printStackTrace(System.out);

            // The application is looked up again by name because odcApp may still be null if the
            // failure came before createNode. Setting it to null after removal makes the method
            // return null for a removed application.
            try {
                odcApp = odcApplications.getNode(odc.application, appName);
                if (odcApp != null) {
                    TrUtil.warning(t, this, "Removing: " + odcApp, tc);
                    odcApp.remove();
                    odcApp = null;
                }
            } catch (Throwable p) {
                TrUtil.warning(p, this, "readApplicationCleanup", tc);
            }

        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "readApplication", odcApp);
        return odcApp;
    }

    /**
     * Default implementation of the hidden application check. It cannot
     * perform the check, so it only traces and returns the same node.
     * Subclasses may override it to set the value.
     *
     * @param odcApp ODC Application node.
     * @param appNameOrUri application or module name or uri
     * @return same ODCNode
     * @exception Exception
     */
    protected ODCNode setIsHiddenApp(ODCNode odcApp, String appNameOrUri)
        throws Exception {
        // The default leaves the hidden flag unset and returns the node unchanged.
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Unable to perform the isHiddenApp check.");
        return odcApp;
    }

    /**
     * Register the location of the loosely configured Applications with the JEE runtime.
     *
     * Looks for the 'was.loose.config' property in the properties defined
     * at the deployment level and registers it if found.
     *
     * @param deploymentXmlUrl the fully qualified url of the deployment.xml
     *        configuration document for the application.
     * @param appDep the parsed deployment.xml hierarchy
     * @param useDeploymentXmlUrl set to true if the url is to be used as the
     *        binariesURL during registration (a trailing "deployment.xml" is stripped).
     *
     */
    private void registerLooseConfig(String deploymentXmlUrl,
                                ApplicationDeployment appDep, 
                                boolean useDeploymentXmlUrl) {
        Property looseProp = null;
        Iterator propertyIterator = appDep.getProperties().iterator();
        // Every property named exactly "was.loose.config" is registered; null entries are skipped
        // and the name match is case-sensitive.
        while (propertyIterator.hasNext()) {
            looseProp = (Property)propertyIterator.next();
            if (looseProp != null && looseProp.getName().equals("was.loose.config")) {
                // matched so register it
                String binariesURL = appDep.getBinariesURL();
                String looseConfigXmiURL = looseProp.getValue();

                if (useDeploymentXmlUrl) {
                    // then strip the "deployment.xml from the end 
                    binariesURL = deploymentXmlUrl;
                    // The strip also drops the one character before "deployment.xml", normally the
                    // separator. So ".../apps/shop/deployment.xml" becomes ".../apps/shop".
                    if (binariesURL.endsWith("deployment.xml")) {
                    	binariesURL = binariesURL.substring(0, binariesURL.lastIndexOf("deployment.xml")-1);
                    }                    
                }

                // expand variables
                binariesURL = expandVariable(binariesURL);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "registerLooseConfig: binariesURL=" + binariesURL + " looseConfigXmiURL=" + looseConfigXmiURL);

                LooseConfigRegister.singleton().addLooseMapping(binariesURL, looseConfigXmiURL);
            }
        }
    }

    /**
     * True if the application is loosely configured, false otherwise. 
     *
     * @param deploymentXmlUrl the fully qualified url of the deployment.xml
     *        configuration document for the application.
     * @param appDep the parsed deployment.xml hierarchy
     *
     */
    private boolean isLooselyConfigured(String deploymentXmlUrl, ApplicationDeployment appDep) {
        Property looseProp = null;
        Iterator propertyIterator = appDep.getProperties().iterator();
        // The method returns true at the first property named exactly "was.loose.config".
        while (propertyIterator.hasNext()) {
            looseProp = (Property) propertyIterator.next();
            if (looseProp != null
                && looseProp.getName().equals("was.loose.config")) { // matched
                return true;
            }
        }
        return false;
    }

    
    /**
    *
    * Returns an array of clusters that the specified module is targeted to. If cluster targets
    * do not exist, then a fake cluster is returned that represents the node and server that the
    * module is targeted to.
    *
    * @param dDep the ODCModule deployment instance.
    * @param isSystemApp boolean
    * @return ODCNode[]
    * @exception Exception
    *
    */
   protected ODCNode[] getTargetClusters(ModuleDeployment dDep, boolean isSystemApp)
       throws Exception {

       if (tc.isEntryEnabled())
           Tr.entry(tc, "getTargetClusters", new Object[] { dDep, new Boolean(isSystemApp) });

       dDep.getUri();

       List tmp = new ArrayList();

       // for each target mapping find the cluster (real or fake) it maps to
       for (Iterator it = dDep.getTargetMappings().iterator(); it.hasNext();) {

           ODCNode odcCluster = null;
           DeploymentTargetMapping dtm = (DeploymentTargetMapping) it.next();
           final DeploymentTarget target = dtm.getTarget();
           if (tc.isDebugEnabled()) { Tr.debug(tc, "target=" + target); }

           // A server target resolves in this order. A system app while ownsConfig is set always
           // maps to this process's own node and server. Otherwise the named node and server are
           // looked up under the cell, then this process's server cluster is tried, and last a
           // fake cluster is used for the named node and server.
           if (target instanceof ServerTarget) {
               ServerTarget st = (ServerTarget) target;
               //In the case of a system application and the ODC owns the config repository, then directly map the system        
               //applications to the server.
               if (isSystemApp && ownsConfig) {
                   // This path dereferences odcMyNode and odcMyServer without a check, so both
                   // must be set before system apps are read while ownsConfig is true.
                   odcCluster = getFakeClusterNode(odcMyNode.getName(), odcMyServer.getName());

               } else {
                   String nodeName = st.getNodeName();
                   String serverName = st.getName();
                   if (tc.isDebugEnabled()) { Tr.debug(tc, "nodeName and serverName " + nodeName + ", " + serverName); }

                   ODCNode odcNode;
                   // The exact lookup needs odcMyCell; without it the search falls through to this
                   // process's server cluster or a fake cluster.
                   if (nodeName != null && serverName != null && odcMyCell != null) {
                       if (tc.isDebugEnabled()) { Tr.debug(tc, "Find the server representation in ODC"); }
                       odcNode = targetTree.getNode(targetTree.makeNodePath(nodeName, odc.node.getName(), odcMyCell.getLongName())); //do a search on the cell to find node representatives
                       if (odcNode != null) {
                           ODCNode odcServer = targetTree.getNode(targetTree.makeNodePath(serverName, odc.server.getName(), odcNode.getLongName())); //do a search on the node to find a server representative
                           if (odcServer != null) {
                               odcCluster = odcServer.getNode(odc.cluster);
                               if ((odcCluster != null) && tc.isDebugEnabled()) {
                                   Tr.debug(tc, "found cluster " + odcCluster);
                                   if (odcCluster.getBooleanProperty(odc.clusterIsReal)) {
                                       Tr.debug(tc, "target indicates module is deployed to a standalone server but the server is part of a cluster");
                                   }
                               }
                           }
                       }
                   }

                   // If we did not find the exact match, then
                   // check the current server representatives clusters
                   if ((odcCluster == null) && (odcMyServer != null)) { // The default code above was not able to correctly 
                       // find the server representation using the 
                       // node and server name, so try again,
                       // perhaps we have a location mismatch in the config for nodes or servers.                
                       if (tc.isDebugEnabled()) { Tr.debug(tc, "Check again for cluster representation"); }
                       // This uses this process's own server cluster even when the configured node
                       // or server name differs from it.
                       odcCluster = odcMyServer.getNode(odc.cluster);
                       if ((odcCluster != null) && tc.isDebugEnabled()) {
                           Tr.debug(tc, "found cluster " + odcCluster);
                           if (odcCluster.getBooleanProperty(odc.clusterIsReal)) {
                               Tr.debug(tc, "target indicates module is deployed to a standalone server but the server is part of a cluster");
                           }
                       }
                   }

                   if (odcCluster == null) {
                       if (tc.isDebugEnabled()) { Tr.debug(tc, "No cluster found for node " + nodeName + " and server " + serverName); }
                       odcCluster = getFakeClusterNode(nodeName, serverName);
                   }
               }
           } else if (target != null) {
               if (tc.isDebugEnabled()) { Tr.debug(tc, "target class is " + target.getClass().getName()); }
               odcCluster = getClusterNode(target.getName());
               // nothing to do if null
           }

           // Targets that resolve to nothing are skipped, so an empty result means no target
           // resolved. The list is not de-duplicated, so two mappings to the same cluster give two
           // entries.
           if (odcCluster != null) {
               if (tc.isDebugEnabled()) { Tr.debug(tc, "add cluster " + odcCluster); }
               tmp.add(odcCluster);
           }
       }

       // array of real and fake clusters
       final ODCNode[] realClusters = (ODCNode[])tmp.toArray(new ODCNode[0]);
       if (tc.isEntryEnabled()) {
           Tr.exit(tc, "getTargetClusters");
       }
       return realClusters;
   }

    protected void addPortletURIs(final EARFile ourThreadEarFile, 
                                  final ODCNode odcWeb, 
                                  final String deploymentsDir, 
                                  final ConfigRoot configRoot) 
        throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addPortletURIs", odcWeb);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "search for portlet URIs");

        List moduleRefs = ourThreadEarFile.getWebModuleRefs();
        if (moduleRefs != null && moduleRefs.size() > 0) { // we have some
            // modules
            // we need to search every module. We also need to look for the deployment specific
            // flag.
            for (Iterator i = moduleRefs.iterator(); i.hasNext();) {
                WebModuleRef wmr = (WebModuleRef) (i.next());
                String uri = wmr.getUri();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "module=" + uri);
                // Only web modules that already have a node under odcWeb get portlet URIs; others
                // are skipped.
                ODCNode odcWeb2 = odcWeb.getNode(odc.webModule, uri);
                if (odcWeb2 == null) { // we may not have been able to process
                    // this module
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "module " + uri + " not found; skipping");
                    continue;
                }
                // use reflection to find the PortletApplication object.
                Class mclazz = Class.forName("com.ibm.ws.portletcontainer.util.PortletModelHelper");
                Method mmth = mclazz.getMethod("getPortletApplication", new Class[] { WebModuleRef.class });
                PortletApplication portletApplication = (PortletApplication) mmth.invoke(null, new Object[] { wmr });

                if (portletApplication != null) {
                    // check to see if this portlet is enabled or disabled
                    // try to get the portlet extenstion portletServingEnabled
                    // flag
                    boolean enabled = portletServingEnabled(deploymentsDir, uri, configRoot);

                    if (enabled) {
                        for (Iterator it = portletApplication.getPortlets().iterator(); it.hasNext();) {
                            Portlet port = (Portlet) it.next();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "portlet=" + port.getPortletName());
                            targetTree.createNode("/" + port.getPortletName() + "/*", odc.uri, odcWeb2);
                        }
                    }
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "addPortletURIs", odcWeb);
    }

    /**
     * Reads the portletServingEnabled flag from the module's
     * ibm-portlet-ext.xmi; defaults to true if it cannot be read.
     * 
     * @param modName
     *            Directory of the portlet module.
     * @param cr
     *            The configRoot for this module represents one module
     *            containment context.
     * @return true if portlet serving is enabled or false otherwise.
     */
    protected boolean portletServingEnabled(String modName, ConfigRoot cr) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "portletServingEnabled", modName);
        // Any failure reading the descriptor, such as a missing resource, empty contents or a
        // different type, leaves the answer true. The path is modName, a separator, then
        // "ibm-portlet-ext.xmi".
        boolean answer = true;
        try {
            EObject eobj = cr.getResource(1, modName + SEP + "ibm-portlet-ext.xmi").getContents().get(0);
            PortletApplicationExtension pappext = (PortletApplicationExtension) eobj;
            answer = pappext.isPortletServingEnabled();
        } catch (Throwable t) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "portletServingEnabled exception");
                t.printStackTrace(System.out);
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "portletServingEnabled", new Boolean(answer));
        return answer;
    }

    /**
     * Reads the portletServingEnabled flag from the web module's
     * WEB-INF/ibm-portlet-ext.xmi; defaults to true if it cannot be read.
     * 
     * @param deploymentsDir
     *            Deployments directory of the parent application.
     * @param modName
     *            Portlet module uri.
     * @param cr
     *            The configRoot for this module represents one module
     *            containment context.
     * @return true if portlet serving is enabled or false otherwise.
     */
    protected boolean portletServingEnabled(String deploymentsDir, String modName,
            ConfigRoot cr) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "portletServingEnabled", new Object[] { deploymentsDir, modName });
        // Any failure leaves the answer true. The path is built as
        // deploymentsDir/modName/WEB-INF/ibm-portlet-ext.xmi, e.g.
        // "deployments/shop/store.war/WEB-INF/ibm-portlet-ext.xmi" on a '/' platform.
        boolean answer = true;
        try {
            EObject eobj = cr.getResource(1,
                    deploymentsDir + SEP + modName + SEP + "WEB-INF" + SEP
                            + "ibm-portlet-ext.xmi").getContents().get(0);
            PortletApplicationExtension pappext = (PortletApplicationExtension) eobj;
            answer = pappext.isPortletServingEnabled();
        } catch (Throwable t) {
            if (tc.isDebugEnabled()) {
                Tr
                        .debug(tc,
                                "portletServingEnabled exception, ignore because web module does not have an ibm-portlet-ext.xmi file.");
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "portletServingEnabled", new Boolean(answer));
        return answer;
    }
	 
}
