// Stand-in for the host's web services deployment helper: the URL patterns at which a web module
// serves web services, i.e. the url-patterns mapped (in WEB-INF/web.xml) to the servlets that the
// port components of its WEB-INF/webservices.xml link to. A module without webservices.xml has none.
package com.ibm.ws.webservices.deploy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.w3c.dom.NodeList;

import com.ibm.etools.commonarchive.EARFile;

public class PluginCfgHelper {

    public static List getWebServicesUrlPatterns(EARFile earFile, List wsRefs, Module module) throws Exception {
        List patterns = new ArrayList();
        File xml = new File(earFile.getURI(), module.getUri() + "/WEB-INF/webservices.xml");
        if (!module.isWebModule() || !xml.isFile())
            return patterns;
        NodeList links = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("servlet-link");
        Set servlets = new HashSet();
        for (int i = 0; i < links.getLength(); i++)
            servlets.add(links.item(i).getTextContent().trim());
        for (Iterator i = earFile.getDeploymentDescriptor((WebModule) module).getServletMappings().iterator(); i.hasNext();) {
            ServletMapping sm = (ServletMapping) i.next();
            if (sm.getServlet() != null && servlets.contains(sm.getServlet().getServletName()))
                patterns.add(sm.getUrlPattern());
        }
        return patterns;
    }
}
