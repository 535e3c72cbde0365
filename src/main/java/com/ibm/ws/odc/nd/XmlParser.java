package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the tree XML that ODCNodeImpl.print writes and applies it to a tree: each node element is
 * obtained below the node it is nested in, each property element sets that property, and each
 * edge element links the node to a further parent. The links are made after the whole document
 * is read, because an edge may name a node written further on. The caller holds the transaction
 * the changes go into.
 * <p>
 * The XML only adds: nodes, links and values it holds are obtained or set, and what it lacks is
 * left as it is. Nodes the tree cannot hold (an unknown type, or one that cannot be a child of
 * its parent's type) are skipped with everything below them, as are unknown properties other than
 * custom ("cp.") ones and runtime-object properties, which cannot be rebuilt from text.
 */
public class XmlParser {

    private static final TraceComponent tc = TrUtil.register(XmlParser.class);

    private static final String PROPERTY = "property";
    private static final String EDGE = "edge";

    private final ODCTreeImpl tree;
    private final ODCHelper helper;

    public XmlParser(ODCTreeImpl tree, ODCHelper helper) {
        this.tree = tree;
        this.helper = helper;
    }

    /**
     * Applies the XML read from the stream to the tree.
     *
     * @param verbose true for XML written in the verbose form (a debug file): local nodes and
     *            properties that are not global are taken too; otherwise they are skipped
     * @param exclusions server paths ending with "/", as "/cell/c1/node/n1/server/s1/": those
     *            servers and everything below them, and links to them, are not taken from the XML
     *            (another member contributes them); may be null
     */
    public void parse(InputStream is, boolean verbose, String[] exclusions) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "parse", new Object[] { Boolean.valueOf(verbose), exclusions == null ? null : String.join(",", exclusions) });
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The tree XML declares its few entities inline; nothing is fetched from outside.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // setFeature throws for a feature the parser does not recognise, so parse fails rather
        // than going on with the DTD loaded.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser parser = factory.newSAXParser();
        // Null becomes an empty array so isExcluded need not check for null.
        Handler handler = new Handler(verbose, exclusions == null ? new String[0] : exclusions);
        parser.parse(is, handler);
        // Reached only when the document parsed in full. A parse exception leaves the nodes and
        // properties already applied in the caller's transaction, with no links made.
        int links = handler.applyEdges();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "parse", handler.nodes + " nodes, " + handler.properties + " properties, " + links + " links, " + handler.skipped + " skipped");
    }

    /** True when the path is one of the excluded servers or lies below one. */
    private static boolean isExcluded(String path, String[] exclusions) {
        // The appended "/" makes "/cell/c1/node/n1/server/s1" match the exclusion
        // "/cell/c1/node/n1/server/s1/" but not "/cell/c1/node/n1/server/s10". An exclusion
        // without the final "/" would match s10 too.
        String prefix = path + "/";
        for (int i = 0; i < exclusions.length; i++) {
            if (prefix.startsWith(exclusions[i]))
                return true;
        }
        return false;
    }

    private class Handler extends DefaultHandler {
        private final boolean verbose;
        private final String[] exclusions;
        /** The nodes of the open elements, innermost first; null for a skipped element. */
        private final LinkedList open = new LinkedList();
        /** Further links read so far, as {parent path, child path}. */
        private final List edges = new ArrayList();
        int nodes = 0;
        int properties = 0;
        int skipped = 0;

        Handler(boolean verbose, String[] exclusions) {
            this.verbose = verbose;
            this.exclusions = exclusions;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // For the document element the stack is empty; a null on top means a skipped node, a
            // property or an edge.
            ODCNode current = open.isEmpty() ? null : (ODCNode) open.getFirst();
            boolean insideSkipped = !open.isEmpty() && current == null;
            try {
                if (PROPERTY.equals(qName)) {
                    if (current != null)
                        setProperty(current, attributes.getValue("name"), attributes.getValue("value"));
                    // Property and edge elements push null so anything nested in them is skipped
                    // and endElement's pop stays balanced.
                    open.addFirst(null);
                } else if (EDGE.equals(qName)) {
                    if (current != null) {
                        String parentPath = attributes.getValue("parent");
                        // An edge without a parent attribute, or to an excluded parent, is
                        // dropped. The child's path is taken now, while its node is open.
                        if (parentPath != null && !isExcluded(parentPath, exclusions))
                            edges.add(new String[] { parentPath, current.getPath() });
                    }
                    open.addFirst(null);
                } else {
                    // Inside a skipped element nothing is obtained, so a skipped node's whole
                    // subtree is skipped.
                    open.addFirst(insideSkipped ? null : obtainNode(current, qName, attributes));
                }
            } catch (ODCException e) {
                // DefaultHandler methods may throw only SAXException, so the ODCException is
                // wrapped; parse passes it on.
                throw new SAXException(e);
            }
        }

        public void endElement(String uri, String localName, String qName) {
            // Every startElement pushes exactly one entry, so this pop always matches it.
            open.removeFirst();
        }

        /**
         * Returns the node of the element: the tree's root for the document element of the root's
         * type, or else the node of that type and name below the enclosing node (the root for a
         * document element of another type), obtained when absent. Null skips the element.
         */
        private ODCNode obtainNode(ODCNode parent, String typeName, Attributes attributes) throws ODCException {
            if (parent == null) {
                ODCNode root = tree.getRoot();
                // The root itself is never checked against the local flag or the exclusions.
                if (root.getType().getName().equals(typeName))
                    return root;
                parent = root;
            }
            String name = attributes.getValue("name");
            boolean local = "true".equals(attributes.getValue("local"));
            ODCNodeType type = helper.getNodeType(typeName);
            // The path is made before the checks so a skipped node can be traced and tested
            // against the exclusions.
            String path = tree.makeNodePath(name, typeName, parent.getPath());
            String reason = null;
            if (name == null)
                reason = "no name";
            else if (type == null)
                reason = "unknown node type";
            else if (type.getEdgeType(parent.getType()) == null)
                reason = "not a child of " + parent.getType();
            else if (local && !verbose)
                reason = "local node";
            else if (isExcluded(path, exclusions))
                reason = "excluded";
            if (reason != null) {
                skipped++;
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "skipping " + typeName + " " + path + ": " + reason);
                return null;
            }
            nodes++;
            return tree.createNode(name, type, parent, local);
        }

        private void setProperty(ODCNode node, String name, String value) throws ODCException {
            ODCPropertyDescriptor descriptor = node.getType().getPropertyDescriptor(name);
            // A "cp." name with no descriptor is set by name with the raw text as its value.
            if (descriptor == null && name != null && name.startsWith("cp.")) {
                properties++;
                node.setProperty(name, value);
            } else if (descriptor == null || descriptor.getType() == ODCPropertyType.OBJECT || (!verbose && !descriptor.isGlobal())) {
                skipped++;
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "skipping property " + name + " of " + node);
            } else {
                properties++;
                node.setProperty(descriptor, descriptor.getType().parse(value));
            }
        }

        /** Makes the further links read from the document; returns how many it made. */
        int applyEdges() throws ODCException {
            int made = 0;
            for (int i = 0; i < edges.size(); i++) {
                String[] edge = (String[]) edges.get(i);
                // A null result is traced and not counted.
                if (tree.obtainEdge(edge[0], edge[1]) != null)
                    made++;
                else if (tc.isDebugEnabled())
                    Tr.debug(tc, "no new link " + edge[0] + " -> " + edge[1]);
            }
            return made;
        }
    }
}
