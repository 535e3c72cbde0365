// Stand-in for the host's extended-deployment configuration utilities: a server's connector
// address (host and port of its <TYPE>_CONNECTOR_ADDRESS end point in its node's serverindex.xml)
// and the top-level model object of a repository document.
package com.ibm.ws.xd.admin.utils;

import java.util.Iterator;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

import com.ibm.websphere.management.exception.DocumentNotFoundException;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.resource.WASResourceSetImpl;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.RepositoryFactory;

public class ConfigUtils {

    /** Properties "host", "port" and "type" (the connector type, e.g. "SOAP") to connect to the server. */
    public static Properties getServerConnectionProperties(ServerKey server, String connectorType) throws Exception {
        ConfigRoot cr = RepositoryFactory.createRepository(System.getProperty(ConfigRepositoryFactory.ROOT_PROPERTY),
                                                           server.getCellName(), server.getNodeName(), null).getConfigRoot();
        ServerIndex index = (ServerIndex) cr.getResource(ConfigRoot.NODE, "serverindex.xml").getContents().get(0);
        String endPointName = connectorType + "_CONNECTOR_ADDRESS";
        for (Iterator i = index.getServerEntries().iterator(); i.hasNext();) {
            ServerEntry entry = (ServerEntry) i.next();
            if (!server.getServerName().equals(entry.getServerName()))
                continue;
            for (Iterator j = entry.getSpecialEndpoints().iterator(); j.hasNext();) {
                NamedEndPoint nep = (NamedEndPoint) j.next();
                if (endPointName.equals(nep.getEndPointName())) {
                    EndPoint ep = nep.getEndPoint();
                    Properties props = new Properties();
                    props.setProperty("host", ep.getHost());
                    props.setProperty("port", String.valueOf(ep.getPort()));
                    props.setProperty("type", connectorType);
                    return props;
                }
            }
        }
        throw new IllegalArgumentException("no " + endPointName + " for " + server);
    }

    /** The first object of the repository document at uri. */
    public static Object getRemoteTopLevelWCCMObject(ConfigRepository repository, String uri) throws Exception {
        DocumentContentSource source = repository.extract(uri);
        if (source == null)
            throw new DocumentNotFoundException(uri);
        Resource r = new WASResourceSetImpl().createResource(URI.createFileURI(source.getDocument().getURI()));
        r.load(source.getSource(), new java.util.HashMap());
        return r.getContents().get(0);
    }
}
