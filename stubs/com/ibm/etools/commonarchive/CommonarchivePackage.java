// Stand-in for the host's archive package: registers under its namespace URI a factory whose
// openEARFile opens an enterprise archive kept expanded in a folder, as the configuration
// repository keeps an application's deployment (META-INF/application.xml, and per web module
// WEB-INF/web.xml, ibm-web-bnd.xmi and ibm-web-ext.xmi). The descriptors are read with the JDK XML
// parser into the Eclipse J2EE model objects (the XMI bindings and extensions through the
// configuration document loader); a document that is absent reads as an empty one. Its web
// modules are WAR files named by their URI. The factory, the EARFile and the WAR files answer only
// the methods the ODC code and the host stand-in call; others throw UnsupportedOperationException.
package com.ibm.etools.commonarchive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.ApplicationFactory;
import org.eclipse.jst.j2ee.application.EjbModule;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.application.internal.impl.ApplicationImpl;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.eclipse.jst.j2ee.webapplication.WebapplicationFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.websphere.resource.ConfigModelResource;

/**
 * Registers under eNS_URI an EMF package whose factory proxy answers only openEARFile and the
 * Object methods; any other method throws UnsupportedOperationException. openEARFile reads an
 * expanded archive folder and ignores its options argument. EARFile and WARFile are likewise
 * proxies that handle only the few methods they list and throw on the rest. In the proxies, equals
 * and hashCode go by identity, and an archive's descriptors are read lazily and then cached.
 */
public class CommonarchivePackage {

    public static final String eNS_URI = "http:///com/ibm/etools/commonarchive.ecore";

    /** Puts the package in the EMF package registry (again, if it was replaced). */
    public static synchronized void register() {
        if (EPackage.Registry.INSTANCE.get(eNS_URI) != null)
            return;
        final EFactory factory = (EFactory) Proxy.newProxyInstance(CommonarchivePackage.class.getClassLoader(),
                new Class[] { CommonarchiveFactory.class }, (proxy, m, args) -> {
                    if (m.getName().equals("openEARFile") && args != null && args.length == 2)
                        return openEARFile((String) args[1]);
                    return objectMethod(proxy, m, args, "CommonarchiveFactory");
                });
        EPackage.Registry.INSTANCE.put(eNS_URI, new EPackageImpl() {
            public EFactory getEFactoryInstance() {
                return factory;
            }
        });
    }

    static EARFile openEARFile(String uri) throws OpenFailureException {
        File dir = new File(uri);
        if (!new File(dir, "META-INF/application.xml").isFile())
            throw new OpenFailureException("no META-INF/application.xml in " + uri);
        return (EARFile) Proxy.newProxyInstance(CommonarchivePackage.class.getClassLoader(),
                new Class[] { EARFile.class }, new Ear(dir));
    }

    /** A web module of an archive: a WAR file that knows its URI. */
    private static Object warFile(String uri) {
        return Proxy.newProxyInstance(CommonarchivePackage.class.getClassLoader(),
                new Class[] { org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getURI": return uri;
                        case "isWARFile": return Boolean.TRUE;
                        case "isEARFile":
                        case "isEJBJarFile": return Boolean.FALSE;
                        default: return objectMethod(proxy, m, args, "WARFile[" + uri + "]");
                    }
                });
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args, String name) {
        switch (m.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return name;
            default: throw new UnsupportedOperationException(name + "." + m.getName());
        }
    }

    private static Document parse(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    /** The trimmed text of the first element named tag under e, or null. */
    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    private static Iterable<Element> elements(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        java.util.List<Element> r = new java.util.ArrayList<Element>();
        for (int i = 0; i < l.getLength(); i++)
            r.add((Element) l.item(i));
        return r;
    }

    /** One archive folder; its descriptors are read once, when first asked for. */
    private static final class Ear implements InvocationHandler {
        private final File dir;
        private Application application;
        private final Map<String, EObject> documents = new HashMap<String, EObject>();

        Ear(File dir) {
            this.dir = dir;
        }

        public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            boolean none = args == null || args.length == 0;
            switch (m.getName()) {
                case "getDeploymentDescriptor":
                    if (none)
                        return application();
                    if (m.getParameterTypes()[0] == WebModule.class)
                        return webApp((WebModule) args[0]);
                    break;
                case "getBindings":
                    return none ? document("META-INF/ibm-application-bnd.xmi", "applicationbnd:ApplicationBinding")
                            : document(((Module) args[0]).getUri() + "/WEB-INF/ibm-web-bnd.xmi", "webappbnd:WebAppBinding");
                case "getExtensions":
                    return none ? document("META-INF/ibm-application-ext.xmi", "applicationext:ApplicationExtension")
                            : document(((Module) args[0]).getUri() + "/WEB-INF/ibm-web-ext.xmi", "webappext:WebAppExtension");
                case "getURI":
                    return dir.getPath();
                case "isEARFile":
                    return Boolean.TRUE;
                case "isWARFile":
                case "isEJBJarFile":
                    return Boolean.FALSE;
                case "getWARFiles":
                    java.util.List<Object> wars = new java.util.ArrayList<Object>();
                    for (Object mod : application().getModules())
                        if (mod instanceof WebModule)
                            wars.add(warFile(((WebModule) mod).getUri()));
                    return wars;
                case "close":
                    return null;
            }
            return objectMethod(proxy, m, args, "EARFile[" + dir + "]");
        }

        /** META-INF/application.xml: its web modules (web-uri, context-root) and EJB modules. */
        private Application application() throws Exception {
            if (application != null)
                return application;
            Application app = new ApplicationImpl() {
                public Module getModule(String uri, String altDD) {
                    for (Object o : getModules()) {
                        Module mod = (Module) o;
                        if (Objects.equals(uri, mod.getUri()) && Objects.equals(altDD, mod.getAltDD()))
                            return mod;
                    }
                    return null;
                }
            };
            Element root = parse(new File(dir, "META-INF/application.xml")).getDocumentElement();
            app.setDisplayName(text(root, "display-name"));
            for (Element e : elements(root, "module")) {
                Module mod;
                NodeList web = e.getElementsByTagName("web");
                if (web.getLength() > 0) {
                    WebModule wm = ApplicationFactory.eINSTANCE.createWebModule();
                    wm.setUri(text((Element) web.item(0), "web-uri"));
                    wm.setContextRoot(text((Element) web.item(0), "context-root"));
                    mod = wm;
                } else if (text(e, "ejb") != null) {
                    EjbModule em = ApplicationFactory.eINSTANCE.createEjbModule();
                    em.setUri(text(e, "ejb"));
                    mod = em;
                } else {
                    continue; // client and connector modules are not read
                }
                mod.setAltDD(text(e, "alt-dd"));
                app.getModules().add(mod);
            }
            return application = app;
        }

        /** The module's WEB-INF/web.xml: its servlets and a mapping per url-pattern. */
        private WebApp webApp(WebModule module) throws Exception {
            WebapplicationFactory f = WebapplicationFactory.eINSTANCE;
            WebApp webApp = f.createWebApp();
            File xml = new File(dir, module.getUri() + "/WEB-INF/web.xml");
            if (!xml.isFile())
                return webApp;
            Element root = parse(xml).getDocumentElement();
            Map<String, Servlet> servlets = new HashMap<String, Servlet>();
            for (Element e : elements(root, "servlet")) {
                Servlet s = f.createServlet();
                s.setServletName(text(e, "servlet-name"));
                webApp.getServlets().add(s);
                servlets.put(s.getServletName(), s);
            }
            for (Element e : elements(root, "servlet-mapping")) {
                for (Element p : elements(e, "url-pattern")) {
                    ServletMapping sm = f.createServletMapping();
                    sm.setServlet(servlets.get(text(e, "servlet-name")));
                    sm.setUrlPattern(p.getTextContent().trim());
                    webApp.getServletMappings().add(sm);
                }
            }
            return webApp;
        }

        /** An XMI document of the archive as a model object; an absent one as an empty element of tag. */
        private EObject document(String path, String tag) throws Exception {
            EObject o = documents.get(path);
            if (o != null)
                return o;
            File f = new File(dir, path);
            ConfigModelResource r = new ConfigModelResource(URI.createFileURI(f.getAbsolutePath()));
            try (InputStream in = f.isFile() ? new FileInputStream(f)
                    : new ByteArrayInputStream(("<" + tag + "/>").getBytes(StandardCharsets.UTF_8))) {
                r.load(in, Collections.emptyMap());
            }
            o = r.getContents().get(0);
            documents.put(path, o);
            return o;
        }
    }
}
