// Stand-in for the host's configuration repository: documents are files under one root folder laid
// out as the cell's configuration tree (cells/<cell>/cell.xml, .../nodes/<node>/serverindex.xml ...),
// named by their path relative to that root. Every create, update and delete is passed to the
// registered config change listeners as a ConfigRepositoryEvent.
package com.ibm.websphere.management.repository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.DocumentNotFoundException;
import com.ibm.ws.management.service.ConfigChangeListener;

public class ConfigRepository {

    private static final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    private final File root;

    public ConfigRepository(File root) {
        this.root = root;
    }

    public static void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeConfigChangeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }

    /** Returns the document's content read into memory, or null when there is no such document. */
    public DocumentContentSource extract(String uri) throws AdminException {
        File f = file(uri);
        if (!f.isFile())
            return null;
        try {
            return new DocumentContentSource(new Document(uri), new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
        } catch (IOException e) {
            throw new AdminException("cannot read " + uri, e);
        }
    }

    /** Adds a new document; an existing one is not overwritten. */
    public void create(DocumentContentSource content) throws AdminException {
        String uri = content.getDocument().getURI();
        if (file(uri).exists())
            throw new AdminException("document already exists: " + uri);
        write(uri, content.getSource());
        notifyListeners(uri, ConfigChangeNotifier.ADDED);
    }

    /** Replaces the content of a document, adding it when it does not exist yet. */
    public void update(DocumentContentSource content) throws AdminException {
        String uri = content.getDocument().getURI();
        boolean existed = file(uri).exists();
        write(uri, content.getSource());
        notifyListeners(uri, existed ? ConfigChangeNotifier.MODIFIED : ConfigChangeNotifier.ADDED);
    }

    public void delete(Document doc) throws AdminException {
        File f = file(doc.getURI());
        if (!f.isFile())
            throw new DocumentNotFoundException(doc.getURI());
        if (!f.delete())
            throw new AdminException("cannot delete " + doc.getURI());
        notifyListeners(doc.getURI(), ConfigChangeNotifier.DELETED);
    }

    private File file(String uri) {
        return new File(root, uri);
    }

    private void write(String uri, InputStream in) throws AdminException {
        File f = file(uri);
        try (InputStream src = in) {
            f.getParentFile().mkdirs();
            Files.copy(src, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AdminException("cannot write " + uri, e);
        }
    }

    /**
     * Every listener is told; a listener's runtime failure is rethrown afterwards so the change is
     * reported to the writer as failed.
     */
    private void notifyListeners(String uri, int changeType) {
        ConfigRepositoryEvent event = new ConfigRepositoryEvent(new ConfigChangeNotifier[] { new ConfigChangeNotifier(uri, changeType) });
        RuntimeException failure = null;
        for (ConfigChangeListener l : listeners) {
            try {
                l.configChanged(event);
            } catch (RuntimeException e) {
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }

    public String toString() {
        return "ConfigRepository[" + root + "]";
    }
}
