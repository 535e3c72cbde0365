package com.ibm.ws.odc.nd.cell;

import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.websphere.models.config.appcfg.WebModuleConfig;
import com.ibm.websphere.models.config.appdeployment.ModuleDeployment;
import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.applicationserver.webcontainer.Cookie;
import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.proxy.DeployedObjectProxyConfig;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.ws.webservices.engine.types.URI;
import com.ibm.wsdl.ServiceImpl;
import com.ibm.wsdl.xml.WSDLReaderImpl;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.xml.WSDLLocator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.j2ee.application.EjbModule;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.strategy.LoadStrategy;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webservice.wsdd.WebServiceDescription;
import org.eclipse.jst.j2ee.webservice.wsdd.WebServices;

/**
 * TreeBuilder builds the cell tree
 *
 */
public class TreeBuilder
          extends TreeBuilderHelper
          implements ODCComponent, ClusterObserver, ODCListener
{
   // Trace
   private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

   // Manifest constants
   protected static final String SEP = File.separator;
   /**
    * Read once when the class loads; it is true only when the system property is "true" (case
    * ignored).
    */
   protected static final boolean JAVAX_WSDL_VERBOSE = Boolean.getBoolean("javax.wsdl.verbose");

   // The target tree that we are building
   protected ODCTreeImpl targetTree = null;
   /**
    * Every uri in this set is added to each web module processed. Entries are cast to String when
    * used.
    */
   protected Set specialServletUris = new HashSet();

   /**
    * 1.For the web module we are processing, get the proxy deployment object from the
    *   cell repository and read the routingEnabled flag and the protocol name from it.
    * 2.Look up the virtual host group (VHostGroup) node; if there is none, skip the module.
    * 3.Create the node representing this web module, set its routingEnabled property and
    *   its webModuleProtocolMap, remove it from the stale nodes, drop its cluster nodes
    *   and attach the given children.
    * 4.Attach the virtual host group node to the web module node.
    * 5.Set the context root, file serving and serve-servlets-by-name properties.
    * 6.Create uri nodes for file serving, jsps, special servlet uris, servlets by class name,
    *   servlet mappings and web services, and remove the uri nodes that are no longer valid.
    * 7.Process WSDL, if the module has web service uris.
    * 8.Set session affinity cookie names, if cookies are enabled.
    *
    * @param rootConfig the cell config, from where the proxyserver deployment can be obtained
    * @param moduleDeployment the corresponding WebModuleDeployment
    * @param module      the web module, which should cast straight to WebModule
    * @param moduleId    the module name
    * @param staleNodes  the nodes created during the previous call to buildTree,
    *                    minus all nodes that have been recycled for this call.
    *                    Attached cluster nodes have not yet been cleaned up.
    * @param children    this typically starts out with 1 element in it - the only thing
    *                    that we know about the module coming into this method is a set of clusters
    *                    associated with that module.
    *
    * @return the module node, or null if the module is to be ignored
    */
   protected ODCNode processWebModule(ConfigRoot rootConfig,
                                      ModuleDeployment moduleDeployment,
                                      Module module,
                                      String moduleId,
                                      Set staleNodes,
                                      ODCNode[] children,
                                      ODCNode ear,
                                      EARFile earFile,
                                      String deployedAppPath,
                                      List wsRefs) throws Exception
   {
      // Guarded so the message is built only when debug tracing is on.
      if (tc.isDebugEnabled()) Tr.debug(tc, "Web module: "+moduleId);

         EList proxyDeployments = null;
         String fname = deployedAppPath+SEP+"proxy-deployment.xml";
         // 1 For this web module, read the list of proxy deployment objects from the cell repository
         try
         {
            // A missing proxy-deployment.xml leaves proxyDeployments null; getProxyDeployment
            // returns null for that.
            proxyDeployments = rootConfig.getResource(1, fname).getContents();
         }
         catch(FileNotFoundException e)
         {
            // Configuration not found
            if (tc.isDebugEnabled()) Tr.debug(tc, fname + " was not found");
         }

         // Obtain proxy-deployment for this file
         DeployedObjectProxyConfig proxyDeployment = getProxyDeployment(proxyDeployments, moduleId);


         // With no proxy-deployment entry for the module, routing stays enabled and protocolName
         // stays null.
         Boolean routingEnabled = Boolean.TRUE;
         String protocolName = null;
         if (proxyDeployment != null)
         {
            if (!proxyDeployment.isEnableProxy()) routingEnabled = Boolean.FALSE;
            if (proxyDeployment.getTransportProtocol() != null)
            {
               // Get the transport protocol object
               protocolName = proxyDeployment.getTransportProtocol().getName();
            }
         }

         // 2 Add an ODCNode representing this web module
         ODCNode webModuleNode = null;

         WebModule webMod = (WebModule)module;

         String virtualHostName = ((WebAppBinding)earFile.getBindings(module)).getVirtualHostName();
         if (tc.isDebugEnabled()) Tr.debug(tc, "virtual host: "+virtualHostName);
         // A null or empty binding falls back to the "default_host" virtual host group.
         if (virtualHostName==null || virtualHostName.equals("")) virtualHostName = "default_host";

         ODCNode vhostGroupNode = getVHostGroupNode(virtualHostName);

         // Skip this module when its virtual host group is not known
         if (vhostGroupNode == null)
         {
            if (tc.isDebugEnabled()) Tr.debug(tc, "virtual host group not found; skipping web module");
            // webModuleNode is still null here, so the caller gets null and the module is ignored.
            return webModuleNode;
         }

         webModuleNode = createWebModuleNode(moduleId, ear);

         webModuleNode.setProperty(odc.webModuleRoutingEnabled, routingEnabled);

         setWebModuleProtocolMap(webModuleNode, protocolName);


         // Remove web module node from stale nodes
         staleNodes.remove(webModuleNode);

         // remove any cluster nodes attached to the web module
         removeClusters(webModuleNode);
         // Clusters from the previous build were removed just above, so afterwards the node holds
         // exactly the given children.
         for (int i = 0; i < children.length; i++) webModuleNode.addNode(children[i]);

         String cRoot = normalizeContextRoot(webMod.getContextRoot());
         if (tc.isDebugEnabled()) Tr.debug(tc, "context root: "+cRoot);

         // 5. If the web module is not attached to this VHostGroup then
         // attach it, replacing any other one.
         ODCNode oldVHostGroupNode = webModuleNode.getNode(odc.vhostGroup);
         // Identity comparison: the group is reattached only when it differs, and any previous
         // group is detached first, so at most one group stays attached.
         if (oldVHostGroupNode != vhostGroupNode)
         {
            if (oldVHostGroupNode != null) webModuleNode.removeNode(oldVHostGroupNode);
            webModuleNode.addNode(vhostGroupNode);
         }

         WebAppExtension webAppExt = earFile.getExtensions(webMod);
         webModuleNode.setProperty(odc.webModuleContextRoot, cRoot);
         webModuleNode.setProperty(odc.webModuleFileServingEnabled, new Boolean(webAppExt.isFileServingEnabled()));
         webModuleNode.setProperty(odc.webModuleServeServletsByName, new Boolean(webAppExt.isSetServeServletsByClassnameEnabled()));

         // 7.1 Collect the names of the existing uri nodes; those that are not
         //     created again below are stale.
         List uriNames = getNames(webModuleNode, odc.uri);

         // 7.2 Create file serving node and remove it from the uris list
         if (webAppExt.isFileServingEnabled())
         {
            // Each uri created again is struck from uriNames; whatever is left at the end is
            // deleted as stale.
            uriNames.remove(addURI(webModuleNode, "/*"));
         }

         // 7.3 Create nodes for jsps, jsvs and jsws
         uriNames.remove(addURI(webModuleNode, "/*.jsp"));
         uriNames.remove(addURI(webModuleNode, "/*.jsv"));
         uriNames.remove(addURI(webModuleNode, "/*.jsw"));

         // 7.4 Create any special servlet uris
         Iterator itr = specialServletUris.iterator();
         while (itr.hasNext())
         {
            uriNames.remove(addURI(webModuleNode, (String) itr.next()));
         }

         // 7.5 Create nodes for servlets, and URI nodes, if ServeServletsByClassnameEnabled
         if (webAppExt.isSetServeServletsByClassnameEnabled())
         {
            addURI(webModuleNode, "/servlet/*");
         }

         // 7.6 Create uri nodes for the url patterns of every servlet mapping
         //        in the deployment descriptor of the web module.
         itr = earFile.getDeploymentDescriptor(webMod).getServletMappings().iterator();
         ServletMapping servletMapping = null;
         Iterator itr2 = null;
         while (itr.hasNext())
         {
            servletMapping = (ServletMapping) itr.next();
            itr2 = servletMapping.getUrlPatterns().iterator();
            while (itr2.hasNext()) uriNames.remove(addURI(webModuleNode, (String) itr2.next()));
         }

         // 7.7 Create uri nodes for any WebServices too
         String wsUri = null;
         // wsUri is left holding the last pattern, so it stays null when the module has no web
         // service patterns, and that skips WSDL processing below.
         itr2 = getWebServicesUrlPatterns(earFile, wsRefs, webMod).iterator();
         while (itr2.hasNext())
         {
            wsUri = (String) itr2.next();
            uriNames.remove(addURI(webModuleNode, wsUri));
         }

         // 7.8 Delete any remaining Uri's - at this point, they are no longer valid
         itr = uriNames.iterator();
         while (itr.hasNext())
         {
            // Each remaining name came from an existing uri child, so the lookup finds the node
            // that was not recreated in this pass.
            ODCNode nodeToRemove = webModuleNode.getChild(odc.uri, (String) itr.next());
            if (tc.isDebugEnabled()) Tr.debug(tc, "Removing old uri: "+nodeToRemove.getName());
            nodeToRemove.remove();
         }

         // 12 Process WebServices in the web module
         //
         if (wsUri != null) processWSDLs(earFile, webMod, webModuleNode);
         String cookieName = null;
         SessionManager smgr = null;

         EList cfgList = moduleDeployment.getConfigs();
         WebModuleConfig wmodCfg = null;

         // Only the first config entry is used. A null or empty list leaves wmodCfg null, which
         // clears the cookie property below.
         if(cfgList != null)
          if(cfgList.size() > 0)
           for(int i=0; i<1; ++i)
            wmodCfg = (WebModuleConfig)cfgList.get(i);

         if(wmodCfg!=null)
         {
            smgr = wmodCfg.getSessionManagement();
            if(smgr!=null)
            {
               if(smgr.isEnableCookies())
               {
                  Cookie cookie = smgr.getDefaultCookieSettings();
                  if(cookie!=null) cookieName = cookie.getName();
               }
            }//smgr
         }

         ODCPropertyDescriptor propertyDescriptor = webModuleNode.getType().getPropertyDescriptor("sessionAffinityCookies");
         // cookieName is non-null only when smgr was non-null, so smgr.isEnable() is reached only
         // with a session manager. Affinity cookies are set only when both session management and
         // cookies are enabled.
         if(cookieName != null && smgr.isEnable())
         {
            webModuleNode.setProperty(propertyDescriptor, cookieName);
            if (tc.isDebugEnabled()) Tr.debug(tc, "webModule "+moduleId+" session affinity cookie names changed to "+cookieName);
         }
         else
         {
            // The property is set to null explicitly so a cookie name left by an earlier build of
            // this recycled node does not survive.
            webModuleNode.setProperty(propertyDescriptor, (String)null);
            if (tc.isDebugEnabled()) Tr.debug(tc, "webModule "+moduleId+" session affinity cookie names cleared");
         }

      return webModuleNode;
   }

   /**
    * 1.Get the webservices routermodule name associated with ejbmodule.
    * 2.If there is a routerModuleName associated this module obtain the webmodule
    *   node named after the routermodule.
    * 3.Process wsdl elements if wsdl files exist(getWsdls) & add them to the webModule node.
    *   Do same for uri nodes also.
    * Nothing is processed on z/OS.
    *
    *
    * @param rootConfig the cell config, from where the proxyserver deployment can be obtained
    * @param module      the ejb module, which should cast straight to EjbModule
    * @param moduleId    the module name
    * @param staleNodes  the nodes created during the previous call to buildTree,
    *                    minus all nodes that have been recycled for this call.
    * @param children    this typically starts out with 1 element in it - the only thing
    *                    that we know about the module coming into this method is a set of clusters
    *                    associated with that module.
    *
    * @return always null
    */
   protected ODCNode processEjbModule(ConfigRoot rootConfig,
                                      Module module,
                                      String moduleId,
                                      Set staleNodes,
                                      ODCNode[] children,
                                      ODCNode ear,
                                      EARFile earFile,
                                      ModuleDeployment moduleDeployment,
                                      String deployedAppPath,
                                      List wsRefs) throws Exception
   {
      if (tc.isDebugEnabled()) Tr.debug(tc, "EJB module: "+moduleId);

      ODCNode ejbModuleNode=null;

      EjbModule ejbModule = (EjbModule)module;

      String routerModuleName = getRouterModuleName(earFile, ejbModule);

      if(routerModuleName != null)
      {
         if (tc.isDebugEnabled()) Tr.debug(tc, "router module name: "+routerModuleName);
      }

      // Web service processing is skipped on z/OS.
      if (PlatformHelperFactory.getPlatformHelper().isZOS())
      {
         // Logged without a debug guard. The method returns null here, as it does on every path.
         Tr.debug(tc, "done with ejbModule on Z: "+ejbModuleNode);
         return ejbModuleNode;
      }

      try
      {
         // 3 Process web module for web module name.
         if(routerModuleName!=null)
         {
            //get the web modulebased on routerModuleName
            ODCNode webModuleNode = ear.getNode(odc.webModule, routerModuleName);
            if(webModuleNode!=null)
            {
               if (tc.isDebugEnabled()) Tr.debug(tc, "begin webservice processing: "+webModuleNode);


               // The module file of the EJB module is used to resolve WSDL entries that are not
               // found as plain files.
               ModuleFile mf = earFile.getModuleRef(module).getModuleFile();

               // 5 Process WSDL
               List wsdls = getWsdls(earFile, ejbModule);
               Iterator itr = wsdls.iterator();
               while (itr.hasNext()) processWsdl((String) itr.next(), mf, webModuleNode);

               // 6. Create uri nodes for any WebServices
               if (tc.isDebugEnabled()) Tr.debug(tc, "adding web service patterns");
               List itr2 = getWebServicesUrlPatterns(earFile, wsRefs, ejbModule);
               Iterator itr22 = null;
               if(itr2!=null) itr22 = itr2.iterator();
               while (itr22.hasNext())
               {
                  String wsUri = (String) itr22.next();
                  if (tc.isDebugEnabled()) Tr.debug(tc, "webservice pattern ="+wsUri);
                  addURI(webModuleNode, wsUri);
               }

               if (tc.isDebugEnabled()) Tr.debug(tc, "end webservice processing: "+webModuleNode);
            }
            else
            {
               if (tc.isDebugEnabled()) Tr.debug(tc, routerModuleName+" has not been read");
            }
         }
      }
      catch(Throwable ex)
      {
         // On any failure the router web module node is removed from the ear, rather than leaving
         // it with part of the web service data.
         ODCNode staleWebModuleNode = ear.getNode(odc.webModule, routerModuleName);
         if (staleWebModuleNode != null)
         {
            TrUtil.warning(ex, this, "Removing "+staleWebModuleNode, tc);
            staleWebModuleNode.remove();
         }
      }

      // The EJB module gets no node of its own; its web services are attached to the router web
      // module node.
      return null;
   }

   /**
    * Creates a node representing this web module
    *
    * @param webModuleName the name of the web module node
    * @param appDepl       the parent node of the web module node
    *
    * @return ODCNode representing this web module
    */
   protected ODCNode createWebModuleNode(String webModuleName, ODCNode appDepl) throws Exception
   {
      if (tc.isDebugEnabled())
      {
         Tr.debug(tc, "createWebModuleNode: "+webModuleName);
      }

      // create the node
      ODCNode webModuleNode = targetTree.createNode(webModuleName, odc.webModule, appDepl);

      // set moduleid property
      webModuleNode.setProperty(odc.webModuleId, getModuleId(webModuleNode));

      if (tc.isDebugEnabled()) Tr.debug(tc, "end createWebModuleNode: "+webModuleName);
      return webModuleNode;
   }

   /**
    * Returns Module id appName/editionName/fileName
    *
    * @param moduleNode the web module node
    * @return the module id created from appName, editionName, and module node name
    */
   protected String getModuleId(ODCNode moduleNode) throws Exception
   {
      // Assumes the module node sits under an edition node, which sits under the application node.
      ODCNode editionNode = moduleNode.getParent();
      ODCNode applicationNode = editionNode.getParent();
      String editionName = editionNode.getName();

      // Remove the edition suffix
      String levelName = (String) editionNode.getProperty(odc.appEdition);
      if (levelName != null)
      {
         int i = levelName.length();
         if (i > 0)
         {
            int j = editionName.length();
            // Drops the edition level plus 8 more characters from the end of the edition node
            // name. For example, a 20-character edition name with a 3-character level keeps its
            // first 9 characters. The edition name must be at least level length + 8 characters
            // long, or substring throws.
            editionName = editionName.substring(0, j - (i+8));  // remove the edition plus 8 more chars
         }
      }

      String appName = applicationNode.getName();
      // For example, application "a", edition "e" and module "m.war" give "a/e/m.war".
      String modId = appName+"/"+editionName+"/"+moduleNode.getName();

      if (tc.isDebugEnabled()) Tr.debug(tc, "modId='"+modId+", modPath="+moduleNode.getPath());

      return modId;
   }

   /**
    * Remove any cluster nodes for the specified owner.
    */
   protected void removeClusters(ODCNode owner) throws Exception
   {
      ODCNode clusterNodes[] = owner.getNodes(odc.cluster);
      for (int i = 0; i < clusterNodes.length; i++) owner.removeNode(clusterNodes[i]);
   }


   /**
    * Process the WebServices.
    */
   protected void processWSDLs(EARFile earFile, WebModule webModule, ODCNode webModuleNode) throws Exception
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "processWSDLs", new Object[] {earFile, webModule, webModuleNode});

      // Process WSDL
      ModuleFile mf = earFile.getModuleRef(webModule).getModuleFile();
      Iterator itr = getWsdls(earFile, webModule).iterator();
      while (itr.hasNext()) processWsdl((String) itr.next(), mf, webModuleNode);

      if (tc.isEntryEnabled()) Tr.exit(tc, "processWSDLs");
   }


   /**
    * Process WSDL for web module.
    */
   protected void processWsdl(String wsdlFileName, ModuleFile mf, ODCNode webModuleNode)
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "processWsdl", new Object[] {wsdlFileName, webModuleNode});

      WSDLReaderImpl reader = new WSDLReaderImpl();
      reader.setFeature("javax.wsdl.verbose", JAVAX_WSDL_VERBOSE);
      Definition definition = null;

      try
      {
         // The name is first read as a file path. Any failure falls through to reading it from the
         // module's JAR.
         definition = reader.readWSDL(wsdlFileName);
      }
      catch (Throwable ex)
      {
         // The WSDL could not be read from the file; try the module's JAR below
         if (tc.isDebugEnabled()) Tr.debug(tc, "processWsdl: file not found at "+wsdlFileName+". Trying to locate JAR file.");
      }

      try
      {
         if (definition == null)
         {
            // fully qualify the name
            int idx = wsdlFileName.indexOf(".jar");

            // A name with no ".jar" cannot be resolved inside the module, so no service nodes are
            // built for it.
            if (idx < 0) return;

            // Skips the 4 characters of ".jar" plus the one separator after it. For example, in
            // "/apps/m.jar/META-INF/s.wsdl" ".jar" is at index 7, so the entry is taken from index
            // 12 as "META-INF/s.wsdl". Only the first ".jar" in the name counts.
            idx += 5;
            String wsdlJarEntry = wsdlFileName.substring(idx);

            // Create the locator reflectively
            InputStream is = mf.getFile(wsdlJarEntry).getInputStream();
            LoadStrategy mLS = mf.getLoadStrategy();

            WSDLLocator locator = null;
            // The locator class is loaded by name, so it is needed only at run time. A failure to
            // load or construct it is caught below and reported as a warning.
            Class locatorClass = Class.forName("com.ibm.ws.webservices.client.ModuleWSDLLocator");
            Constructor locatorMethod = locatorClass.getConstructor( new Class[] {Class.forName("java.lang.String"),
                                                                                  Class.forName("java.io.InputStream"),
                                                                                  Class.forName("org.eclipse.jst.j2ee.commonarchivecore.internal.strategy.LoadStrategy")});
            Object[] consargs = new Object[] {wsdlJarEntry, is, mLS};
            locator = (WSDLLocator)(locatorMethod).newInstance(consargs);

            definition = reader.readWSDL(locator);
         }

         ServiceImpl serviceImpl = null;
         Port portElem = null;
         BindingOperation bOpElem = null;
         ExtensibilityElement extElem = null;
         String soapActionUri = null;
         ODCNode svcNode = null;
         Iterator svcItr = definition.getServices().values().iterator();
         while (svcItr.hasNext())
         {
            serviceImpl = (ServiceImpl) svcItr.next();

            // Create serviceImpl node
            if (tc.isDebugEnabled()) Tr.debug(tc, "processing webservice: "+serviceImpl.getQName().getLocalPart());
            // One webService node per WSDL service, named by the local part of its QName.
            svcNode = targetTree.createNode(serviceImpl.getQName().getLocalPart(), odc.webService, webModuleNode);

            Iterator portItr = serviceImpl.getPorts().values().iterator();
            while (portItr.hasNext())
            {
               // Process operations in port
               portElem = (Port) portItr.next();
               Iterator bOpItr = portElem.getBinding().getBindingOperations().iterator();
               while (bOpItr.hasNext())
               {
                  bOpElem = (BindingOperation) bOpItr.next();
                  List extensibleElems = bOpElem.getExtensibilityElements();
                  Iterator extElemItr = extensibleElems.iterator();
                  while (extElemItr.hasNext())
                  {
                     extElem = (ExtensibilityElement) extElemItr.next();
                     if (extElem instanceof SOAPOperation)
                     {
                        soapActionUri = ((SOAPOperation)extElem).getSoapActionURI();
                        if (soapActionUri != null && soapActionUri.length() > 0)
                        {
                           // Create webServiceOperation node and set
                           // SOAPAction property
                           targetTree.createNode(bOpElem.getName(), odc.webServiceOperation, svcNode).setProperty(odc.SOAPAction, soapActionUri);
                           // Only the first SOAP operation with a non-empty soapAction is used for
                           // each binding operation.
                           break;
                        }
                     }
                  }
               }

               // If a uri is specified (location), then we may add a
               // reference to the uri parent object. This is only done
               // if the webModuleNode is of type webModule
               if ((webModuleNode.is(odc.webModule)))
               {
                  Iterator extensions = portElem.getExtensibilityElements().iterator();
                  while (extensions.hasNext())
                  {
                     extElem = (ExtensibilityElement) extensions.next();

                     if (extElem instanceof SOAPAddress)
                     {
                        try
                        {
                           // extract the uri from the location
                           Class uriImpl = Class.forName("com.ibm.ws.webservices.engine.types.URI");
                           Object urlImpl = (uriImpl.getConstructor(new Class[] {String.class}))
                                                    .newInstance(new Object[] {((SOAPAddress)extElem).getLocationURI()});

                           // Only the path of the SOAP address is kept; scheme, host and port are
                           // dropped.
                           String uriValue = (String)uriImpl.getMethod("getPath", (Class[]) null).invoke(urlImpl, (Object[]) null);

                           // strip off the context root
                           String contextRoot = (String)webModuleNode.getProperty(odc.webModuleContextRoot);
                           if (contextRoot == null)
                           {
                              throw new ODCException("no context root for "+webModuleNode.getPath());
                           }
                           else if (uriValue.indexOf(contextRoot) == 0)
                           {
                              // A path starting with the context root loses that prefix. For
                              // example, root "/shop" and path "/shop/svc" give "/svc".
                              uriValue = uriValue.substring(contextRoot.length());
                           }

                           // and add it as a node
                           svcNode.addNode(targetTree.createNode(uriValue, odc.uri, webModuleNode));
                        }
                        catch (Exception ex)
                        {
                           // A malformed address only logs a warning and the next port is
                           // processed. Any other exception ends processing of this WSDL through
                           // the outer catch.
                           if (ex instanceof URI.MalformedURIException)
                           {
                              Tr.warning(tc, "Invalid uri "+ ((SOAPAddress)extElem).getLocationURI()+" in module "+webModuleNode.getPath());
                           }
                           else
                           {
                              throw ex;
                           }
                        }

                        // Only the first SOAP address of each port is used.
                        break;
                     }
                  }
               }
            }
         }
      }
      catch (Throwable ex)
      {
         // Failures are logged as warnings and not rethrown, so one bad WSDL does not stop the
         // tree build.
         TrUtil.warning(ex, this, "processWsdl", tc);
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "processWsdl", webModuleNode);
   }


   /**
    * Returns a list of the WSDL files associated with this module
    *
    * @return a List of WSDL file names
    */
   protected List getWsdls(EARFile earFile, Module module) throws Exception
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getWsdls", new Object[] {earFile, module});

      List ret = new LinkedList();
      ModuleFile mf = earFile.getModuleRef(module).getModuleFile();

      WebServices websvcs = null;
      String wsWebSrvKey = null;

      // The constant names the web services descriptor key. Web modules and other modules use
      // different keys.
      Class wsConstantsCl = Class.forName("com.ibm.ws.webservices.WSConstants");
      if (module.isWebModule())
      {
         wsWebSrvKey = (String)(wsConstantsCl.getDeclaredField("WSKEY_WSWEBSERVER_XMLFILE")).get(null);
      }
      else
      {
         wsWebSrvKey = (String)(wsConstantsCl.getField("WSKEY_WSSERVER_XMLFILE")).get(null);
      }

      try
      {
         Class msgModels = Class.forName("com.ibm.wsspi.webservices.models.WSModels");
         websvcs = (WebServices) ((msgModels).getMethod("getWebServices",
                                                        new Class[] {LoadStrategy.class,
                                                                     String.class}))
                                                .invoke(null, new Object[] {mf.getLoadStrategy(), wsWebSrvKey});

         String wsdlFile=null;

         if (websvcs != null)
         {
            if ((websvcs.getWebServiceDescriptions() != null))
            {
               Iterator it = websvcs.getWebServiceDescriptions().iterator();
               while (it.hasNext())
               {
                  WebServiceDescription description = (WebServiceDescription) it.next();
                  wsdlFile = description.getWsdlFile();
                  if (tc.isDebugEnabled()) Tr.debug(tc, "wsdlFile="+wsdlFile);
                  if (SEP.equals("\\"))
                     wsdlFile.replaceAll("/", "\\\\");
                  else
                     wsdlFile.replaceAll("/", SEP);
                  // Each entry is the module file's absolute path joined to the descriptor's WSDL
                  // path by the platform separator.
                  ret.add(mf.getAbsolutePath()+SEP+wsdlFile);
               }
            }//isWebServiceDescription
         }//Webservices
      }
      catch (Exception ex)
      {
         // Report under the name of whichever url pattern helper is available
         try
         {
            // The exception is reported under the name of whichever URL pattern helper class can
            // be loaded. The list collected so far, possibly empty, is still returned.
            Class.forName("com.ibm.ws.websvcs.deploy.URLPatternHelper");
            FFDCFilter.processException(ex, "com.ibm.ws.websvcs.deploy.URLPatternHelper.getWebServicesUrlPatterns", "155");
         }
         catch (ClassNotFoundException e2)
         {
            FFDCFilter.processException(ex, "com.ibm.ws.webservices.deploy.PluginCfgHelper.getWebServicesUrlPatterns", "155");
         }
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "getWsdls", new Object[] {earFile, module});
      return ret;
   }

   protected DeployedObjectProxyConfig getProxyDeployment(EList ldeployedProxyConfigs, String deployedObjectName)
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getProxyDeployment", new Object[] {ldeployedProxyConfigs, deployedObjectName});

      // Returns the first config whose deployed object name matches, or null for a null list or no
      // match.
      if (ldeployedProxyConfigs != null)
         for (int idProjConfig=0; idProjConfig<ldeployedProxyConfigs.size(); idProjConfig++)
      {
         DeployedObjectProxyConfig deployedObjProxy = (DeployedObjectProxyConfig) ldeployedProxyConfigs.get(idProjConfig);
         String dopName = deployedObjProxy.getDeployedObjectConfigName();

         if (dopName.equals(deployedObjectName))
         {
            if (tc.isEntryEnabled()) Tr.exit(tc, "getProxyDeployment", deployedObjProxy);
            return deployedObjProxy;
         }
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "getProxyDeployment", "null");
      return null;
   }


   //********************************************************************//
   // Protocol Channels                                                  //
   //********************************************************************//

   /**
    * Add a default protocol channel chain to the specified parent node.
    */
   protected void addDefaultChannelChain(ODCNode ownerNode, boolean secure) throws Exception
   {
      // Same as the three-argument form with pruning off.
      addDefaultChannelChain(ownerNode, secure, false);
   }

   /**
    * Add a default protocol channel chain to the specified parent node.
    */
   protected void addDefaultChannelChain(ODCNode ownerNode, boolean secure, boolean prune) throws Exception
   {
      // Add a HTTP(S) channel chain
      String protocol = secure ? "https" : "http";
      // The chain is named after its protocol and holds channels created in order HTTP, then SSL
      // when secure, then TCP.
      ODCNode chainNode = targetTree.createNode(protocol, odc.channelChain, ownerNode, prune);

      // Add HTTP channel
      ODCNode channelNode = targetTree.createNode("http", odc.channel, chainNode, prune);
      channelNode.setProperty(odc.channelFactoryClass, "com.ibm.ws.http.channel.outbound.impl.HttpOutboundChannelFactory");

      if (secure)
      {
         // Add SSL channel
         channelNode = targetTree.createNode("ssl", odc.channel, chainNode, prune);
         channelNode.setProperty(odc.channelFactoryClass, "com.ibm.ws.ssl.channel.impl.SSLChannelFactory");
      }

      // Add TCP channel
      channelNode = targetTree.createNode("tcp", odc.channel, chainNode, prune);
      channelNode.setProperty(odc.channelFactoryClass, "com.ibm.ws.tcp.channel.impl.TCPChannelFactory");
   }

   /**
    * Shortcut for adding a URI to the specified NodeOwner.
    */
   protected String addURI(ODCNode ownerNode, String uri) throws ODCException
   {
      if (!uri.startsWith("*") && !uri.startsWith("/")) uri = "/" + uri;
      targetTree.createNode(uri, odc.uri, ownerNode);
      return uri;
   }

   //********************************************************************//
   // WSDL                                                               //
   //********************************************************************//

   protected List getWebServicesUrlPatterns(EARFile earFile, List wsRefs, Module mod)
             throws Exception
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getWebServicesUrlPatterns", new Object[] {earFile, mod});

      List ret = new ArrayList();
      Class helperClazz = null;

      try
      {
         // The URLPatternHelper is preferred. PluginCfgHelper is used only when it is not present,
         // and if neither class loads, ClassNotFoundException is thrown to the caller.
         helperClazz = Class.forName("com.ibm.ws.websvcs.deploy.URLPatternHelper");
      }
      catch (ClassNotFoundException ex)
      {
         if (tc.isDebugEnabled()) Tr.debug(tc, "unable to find class: com.ibm.ws.websvcs.deploy.URLPatternHelper\n"+ex.getMessage());
         helperClazz = Class.forName("com.ibm.ws.webservices.deploy.PluginCfgHelper");
      }

      Method webServicesUrlPatterns = helperClazz.getMethod("getWebServicesUrlPatterns", new Class[] {EARFile.class, List.class, Module.class});

      // Invoked as a static method (null target) with the same earFile, wsRefs and module.
      ret = (List) webServicesUrlPatterns.invoke(null, new Object[] { earFile, wsRefs, mod });

      if (tc.isEntryEnabled()) Tr.exit(tc, "getWebServicesUrlPatterns");
      return ret;
   }

   //********************************************************************//
   // EJB processing                                                     //
   //********************************************************************//

   protected String  getRouterModuleName(EARFile earFile, EjbModule ejbModule)
             throws Exception
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getRouterModuleName", new Object[] {earFile, ejbModule});

      // Prepare method call
      Class helperClazz = Class.forName("com.ibm.ws.webservices.deploy.PluginCfgHelper");
      // Static helper looked up by name; the result may be null, meaning the EJB module has no
      // router module.
      Method getRouterModuleName= helperClazz.getMethod("getRouterModuleName", new Class[] {EARFile.class, EjbModule.class});

      String ret = (String) getRouterModuleName.invoke(null, new Object[] {earFile, ejbModule});

      if (tc.isEntryEnabled()) Tr.exit(tc, "getRouterModuleName", ret);
      return ret;
   }

   protected ApplicationServer getAppServer(Server serverConfig) throws Exception
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getAppServer", serverConfig);

      EList serverComponentList = serverConfig.getComponents();

      ApplicationServer apServerConfig = null;

      // Returns the first ApplicationServer among the server components, or null if there is none.
      for (Iterator it = serverComponentList.iterator(); it.hasNext(); )
      {
         Object next = it.next();

         if (next instanceof ApplicationServer)
         {
            apServerConfig = (ApplicationServer) next;
            break;
         }
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "getAppServer", apServerConfig != null ? (Object) apServerConfig : "null");

      return apServerConfig;
   }





}// end of class TreeBuilder
