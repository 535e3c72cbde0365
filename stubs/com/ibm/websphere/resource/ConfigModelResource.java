// Stand-in for the host's loading of configuration documents: reads one config XML (XMI) document
// into the model objects. An element is the model type of its name (or of its xmi:type), its
// attributes are its values, its child elements its contained objects and lists, and an attribute
// of a reference names the xmi:id of another element of the same document. Each object is an EMF
// object whose eClass().getInstanceClassName() names the model interface it implements.
package com.ibm.websphere.resource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads one config XML document into dynamic proxies that implement the model interfaces. Each
 * getter reads its element's attribute or child elements when called, and lists are cached per
 * handler. Other EObject calls go to a DynamicEObjectImpl whose generated EClass has no structural
 * features and no EPackage, unlike generated EMF models. A reference is followed only to an xmi:id
 * in the same document and otherwise reads as null. EMF's XMI loading instead turns an href to
 * another document into a proxy that can be resolved later.
 */
public class ConfigModelResource extends ResourceImpl {

    /** The packages in which a type named only by its simple name is looked for. */
    private static final String[] PACKAGES = {
        "com.ibm.websphere.models.config.appcfg", "com.ibm.websphere.models.config.appdeployment",
        "com.ibm.websphere.models.config.applicationserver",
        "com.ibm.websphere.models.config.applicationserver.webcontainer",
        "com.ibm.websphere.models.config.channelservice", "com.ibm.websphere.models.config.channelservice.channels",
        "com.ibm.websphere.models.config.host", "com.ibm.websphere.models.config.ipc",
        "com.ibm.websphere.models.config.pmirm", "com.ibm.websphere.models.config.process",
        "com.ibm.websphere.models.config.processexec", "com.ibm.websphere.models.config.properties",
        "com.ibm.websphere.models.config.proxy", "com.ibm.websphere.models.config.serverindex",
        "com.ibm.websphere.models.config.topology.cell", "com.ibm.websphere.models.config.topology.cluster",
        "com.ibm.websphere.models.config.topology.node", "com.ibm.websphere.models.config.webserver",
        "com.ibm.ejs.models.base.bindings.webappbnd", "com.ibm.ejs.models.base.extensions.webappext",
        "com.ibm.etools.portletapplication", "com.ibm.etools.portletapplicationext" };

    private static final String XMI = "xmi:XMI";
    private static final Map<String, Optional<Class<?>>> TYPES = new ConcurrentHashMap<String, Optional<Class<?>>>();
    private static final Map<String, EClass> ECLASSES = new ConcurrentHashMap<String, EClass>();

    public ConfigModelResource(URI uri) {
        super(uri);
    }

    /** Parses the document; its root element, or each child of an xmi:XMI root, becomes one content object. */
    protected void doLoad(InputStream in, Map<?, ?> options) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new Resource.IOWrappedException(e);
        }
        Element root = doc.getDocumentElement();
        Model model = new Model(root);
        List<Element> tops = XMI.equals(root.getTagName()) ? children(root, null) : List.of(root);
        for (Element e : tops)
            getContents().add(model.object(e, null));
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
                l.add((Element) n);
        return l;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The model interface named "prefix:Type" or "Type", or null if there is none. */
    private static Class<?> find(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            int c = n.indexOf(':');
            String local = n.substring(c + 1);
            List<String> candidates = new ArrayList<String>();
            if (c > 0)
                candidates.add("com.ibm.websphere.models.config." + n.substring(0, c) + "." + local);
            for (String p : PACKAGES)
                candidates.add(p + "." + local);
            for (String cn : candidates) {
                try {
                    Class<?> k = Class.forName(cn, false, ConfigModelResource.class.getClassLoader());
                    if (k.isInterface() && EObject.class.isAssignableFrom(k))
                        return Optional.of(k);
                } catch (ClassNotFoundException notThere) {
                    // try the next package
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /** The EClass of a type: named as the type, its instance class name the model interface (if any). */
    private static EClass eClassOf(String name, Class<?> type) {
        return ECLASSES.computeIfAbsent(type != EObject.class ? type.getName() : name, k -> {
            EClass ec = EcoreFactory.eINSTANCE.createEClass();
            ec.setName(type != EObject.class ? type.getSimpleName() : name.substring(name.indexOf(':') + 1));
            if (type != EObject.class)
                ec.setInstanceClassName(type.getName());
            return ec;
        });
    }

    /** The objects of one document, created when first reached. */
    private static final class Model {
        private final Map<String, Element> ids = new HashMap<String, Element>();
        private final Map<Element, EObject> objects = new HashMap<Element, EObject>();

        Model(Element root) {
            index(root);
        }

        private void index(Element e) {
            String id = attr(e, "xmi:id");
            if (id != null)
                ids.put(id, e);
            for (Element c : children(e, null))
                index(c);
        }

        /**
         * The object of an element. Its type is its xmi:type (for a top element, its tag) when that
         * names a model interface of the declared type; otherwise the declared type.
         */
        synchronized EObject object(Element e, Class<?> declared) {
            EObject o = objects.get(e);
            if (o != null)
                return o;
            String name = attr(e, "xmi:type");
            if (name == null && isTop(e))
                name = e.getTagName();
            Class<?> type = name != null ? find(name) : null;
            if (type == null || (declared != null && !declared.isAssignableFrom(type)))
                type = declared != null && declared.isInterface() ? declared : EObject.class;
            EClass ec = eClassOf(name != null ? name : e.getTagName(), type);
            Class<?>[] faces = type == EObject.class ? new Class<?>[] { InternalEObject.class }
                    : new Class<?>[] { type, InternalEObject.class };
            o = (EObject) Proxy.newProxyInstance(type.getClassLoader() != null ? type.getClassLoader()
                    : ConfigModelResource.class.getClassLoader(), faces, new Handler(this, e, ec));
            objects.put(e, o);
            return o;
        }

        boolean isTop(Element e) {
            Node p = e.getParentNode();
            return !(p instanceof Element) || XMI.equals(((Element) p).getTagName());
        }
    }

    /** Answers the model getters from the element; other EObject methods go to a plain EMF object. */
    private static final class Handler implements InvocationHandler {
        private final Model model;
        private final Element element;
        private final DynamicEObjectImpl backing;
        private final Map<String, Object> lists = new HashMap<String, Object>();

        Handler(Model model, Element element, EClass eClass) {
            this.model = model;
            this.element = element;
            this.backing = new DynamicEObjectImpl(eClass);
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String n = m.getName();
            Class<?> dc = m.getDeclaringClass();
            if (dc == Object.class) {
                if (n.equals("equals"))
                    return proxy == args[0];
                if (n.equals("hashCode"))
                    return System.identityHashCode(proxy);
                return describe();
            }
            if (EObject.class.isAssignableFrom(dc) && !dc.getName().startsWith("org.eclipse."))
                return value(m);
            if (n.equals("eContainer") || n.equals("eInternalContainer"))
                return container();
            if (n.equals("eResource") || n.equals("eInternalResource")) {
                EObject c = container();
                return c != null ? c.eResource() : backing.eResource();
            }
            // This is always false here, because references to other documents are never made into
            // proxies; in EMF such a reference is a proxy that reports true until it is resolved.
            if (n.equals("eIsProxy"))
                return false;
            try {
                return m.invoke(backing, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private EObject container() {
            return model.isTop(element) ? null : model.object((Element) element.getParentNode(), null);
        }

        /** A getter: getX or isX reads feature x. */
        private Object value(Method m) {
            String n = m.getName();
            String f = feature(n.substring(n.startsWith("is") ? 2 : 3));
            Class<?> rt = m.getReturnType();
            synchronized (model) {
                if (List.class.isAssignableFrom(rt)) {
                    Object l = lists.get(f);
                    if (l == null)
                        lists.put(f, l = list(f, elementType(m)));
                    return l;
                }
                if (EObject.class.isAssignableFrom(rt)) {
                    List<Element> c = children(element, f);
                    if (!c.isEmpty())
                        return model.object(c.get(0), rt);
                    String id = attr(element, f);
                    // A reference by xmi:id is looked up only in this document, after trimming. An
                    // id that is not found gives null rather than the unresolved proxy that EMF
                    // would return.
                    return id != null && model.ids.containsKey(id.trim()) ? model.object(model.ids.get(id.trim()), rt) : null;
                }
                String s = attr(element, f);
                if (s == null) {
                    List<Element> c = children(element, f);
                    if (!c.isEmpty())
                        s = c.get(0).getTextContent();
                }
                return convert(s, rt);
            }
        }

        private static String feature(String n) {
            return n.isEmpty() ? n : Character.toLowerCase(n.charAt(0)) + n.substring(1);
        }

        private static Class<?> elementType(Method m) {
            Type t = m.getGenericReturnType();
            if (t instanceof ParameterizedType) {
                Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (a instanceof Class)
                    return (Class<?>) a;
            }
            return EObject.class;
        }

        /** The child elements named f, then the space separated values (or xmi:ids) of an attribute f. */
        private BasicEList<Object> list(String f, Class<?> type) {
            BasicEList<Object> l = new BasicEList<Object>();
            boolean objects = EObject.class.isAssignableFrom(type);
            for (Element c : children(element, f))
                l.add(objects ? model.object(c, type) : convert(c.getTextContent().trim(), type));
            String v = attr(element, f);
            if (v != null) {
                for (String s : v.trim().split("\\s+")) {
                    if (s.isEmpty())
                        continue;
                    if (!objects)
                        l.add(convert(s, type));
                    else if (model.ids.containsKey(s))
                        l.add(model.object(model.ids.get(s), type));
                }
            }
            return l;
        }

        /** An attribute's text as the getter's type; an absent value is null, 0 or false. */
        private static Object convert(String s, Class<?> type) {
            if (type == String.class || type == Object.class)
                return s;
            if (type == int.class || type == Integer.class)
                return s == null ? (type == int.class ? Integer.valueOf(0) : null) : Integer.valueOf(s.trim());
            if (type == long.class || type == Long.class)
                return s == null ? (type == long.class ? Long.valueOf(0) : null) : Long.valueOf(s.trim());
            if (type == boolean.class || type == Boolean.class)
                return s == null ? (type == boolean.class ? Boolean.FALSE : null) : Boolean.valueOf(s.trim());
            if (type.isEnum() && Enumerator.class.isAssignableFrom(type)) {
                if (s == null)
                    return null;
                for (Object c : type.getEnumConstants()) {
                    Enumerator en = (Enumerator) c;
                    if (en.getLiteral().equalsIgnoreCase(s.trim()) || en.getName().equalsIgnoreCase(s.trim())
                            || ((Enum<?>) c).name().equalsIgnoreCase(s.trim()))
                        return c;
                }
                throw new IllegalArgumentException("no " + type.getSimpleName() + " named " + s);
            }
            throw new IllegalArgumentException("cannot read a " + type.getName() + " from \"" + s + "\"");
        }

        private String describe() {
            StringBuilder sb = new StringBuilder(backing.eClass().getName()).append('[');
            NamedNodeMap as = element.getAttributes();
            for (int i = 0; i < as.getLength(); i++) {
                Attr a = (Attr) as.item(i);
                if (a.getName().startsWith("xmlns"))
                    continue;
                if (sb.charAt(sb.length() - 1) != '[')
                    sb.append(", ");
                sb.append(a.getName()).append('=').append(a.getValue());
            }
            return sb.append(']').toString();
        }
    }
}
