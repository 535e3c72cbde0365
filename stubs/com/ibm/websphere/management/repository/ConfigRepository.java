// Stand-in for the host's configuration repository: documents are files under one root folder laid
// out as the cell's configuration tree (cells/<cell>/cell.xml, .../nodes/<node>/serverindex.xml ...),
// named by their path relative to that root. Every create, update and delete is passed to the
// registered config change listeners as a ConfigRepositoryEvent. While a watcher runs
// (startWatching), a document added, changed or removed in the folder by other means (an edit by
// hand) is passed to them too.
package com.ibm.websphere.management.repository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.DocumentNotFoundException;
import com.ibm.ws.management.service.ConfigChangeListener;

public class ConfigRepository {

    private static final TraceComponent tc = Tr.register(ConfigRepository.class, "Runtime", null);

    private static final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** Held while a document is written and while the watcher looks, so a write here is not reported twice. */
    private static final Object stampLock = new Object();
    private static volatile Watcher watcher;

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

    /**
     * Watches the documents in folder, a folder under the repository's root (e.g. a cell's): a
     * daemon thread looks every interval ms, and the documents added, changed (by time stamp or
     * size) or removed since its last look go to the listeners in one event.
     */
    public static synchronized void startWatching(File root, File folder, long interval) {
        stopWatching();
        watcher = new Watcher(root, folder, interval);
        watcher.start();
    }

    /** Stops the watcher, if one runs, and waits until it has ended. */
    public static synchronized void stopWatching() {
        Watcher w = watcher;
        watcher = null;
        if (w == null)
            return;
        synchronized (w) {
            w.stopped = true;
            w.notifyAll();
        }
        try {
            w.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
        synchronized (stampLock) {
            if (file(uri).exists())
                throw new AdminException("document already exists: " + uri);
            write(uri, content.getSource());
        }
        notifyListeners(uri, ConfigChangeNotifier.ADDED);
    }

    /** Replaces the content of a document, adding it when it does not exist yet. */
    public void update(DocumentContentSource content) throws AdminException {
        String uri = content.getDocument().getURI();
        boolean existed;
        synchronized (stampLock) {
            existed = file(uri).exists();
            write(uri, content.getSource());
        }
        notifyListeners(uri, existed ? ConfigChangeNotifier.MODIFIED : ConfigChangeNotifier.ADDED);
    }

    public void delete(Document doc) throws AdminException {
        File f = file(doc.getURI());
        synchronized (stampLock) {
            if (!f.isFile())
                throw new DocumentNotFoundException(doc.getURI());
            if (!f.delete())
                throw new AdminException("cannot delete " + doc.getURI());
            written(f);
        }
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
        } finally {
            written(f);
        }
    }

    /** Gives the watcher of this document's folder its new stamp, so its next look does not report it. */
    private void written(File f) {
        Watcher w = watcher;
        if (w == null || !w.root.equals(absolute(root)) || !absolute(f).getPath().startsWith(w.folder.getPath() + File.separator))
            return;
        String stamp = stamp(f);
        if (stamp == null)
            w.stamps.remove(w.uri(f));
        else
            w.stamps.put(w.uri(f), stamp);
    }

    private static File absolute(File f) {
        return f.toPath().toAbsolutePath().normalize().toFile();
    }

    /** The document's last modified time and size; null when there is no such file. */
    private static String stamp(File f) {
        try {
            return Files.getLastModifiedTime(f.toPath()) + "/" + f.length();
        } catch (IOException gone) {
            return null;
        }
    }

    private static void notifyListeners(String uri, int changeType) {
        notifyListeners(new ConfigChangeNotifier[] { new ConfigChangeNotifier(uri, changeType) });
    }

    /**
     * Every listener is told; a listener's runtime failure is rethrown afterwards so the change is
     * reported to the writer as failed.
     */
    private static void notifyListeners(ConfigChangeNotifier[] changes) {
        ConfigRepositoryEvent event = new ConfigRepositoryEvent(changes);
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

    /** The thread that looks at the documents of one folder and reports what changed between looks. */
    private static final class Watcher extends Thread {
        final File root;
        final File folder;
        private final long interval;
        /** The stamp of each document, by URI, as last seen or written; guarded by stampLock. */
        final Map<String, String> stamps = new TreeMap<String, String>();
        boolean stopped;

        Watcher(File root, File folder, long interval) {
            super("ConfigRepository watcher " + folder);
            setDaemon(true);
            this.root = absolute(root);
            this.folder = absolute(folder);
            this.interval = interval;
            synchronized (stampLock) {
                look(this.folder, stamps);
            }
        }

        String uri(File f) {
            return root.toPath().relativize(absolute(f).toPath()).toString().replace(File.separatorChar, '/');
        }

        private void look(File dir, Map<String, String> into) {
            File[] files = dir.listFiles();
            if (files == null)
                return;
            for (File f : files) {
                if (f.isDirectory()) {
                    look(f, into);
                } else {
                    String stamp = stamp(f);
                    if (stamp != null)
                        into.put(uri(f), stamp);
                }
            }
        }

        public void run() {
            for (;;) {
                synchronized (this) {
                    if (!stopped)
                        try {
                            wait(interval);
                        } catch (InterruptedException e) {
                            return;
                        }
                    if (stopped)
                        return;
                }
                List<ConfigChangeNotifier> changes = new ArrayList<ConfigChangeNotifier>();
                synchronized (stampLock) {
                    Map<String, String> now = new TreeMap<String, String>();
                    look(folder, now);
                    for (Map.Entry<String, String> e : now.entrySet()) {
                        String old = stamps.get(e.getKey());
                        if (old == null)
                            changes.add(new ConfigChangeNotifier(e.getKey(), ConfigChangeNotifier.ADDED));
                        else if (!old.equals(e.getValue()))
                            changes.add(new ConfigChangeNotifier(e.getKey(), ConfigChangeNotifier.MODIFIED));
                    }
                    for (String uri : stamps.keySet())
                        if (!now.containsKey(uri))
                            changes.add(new ConfigChangeNotifier(uri, ConfigChangeNotifier.DELETED));
                    stamps.clear();
                    stamps.putAll(now);
                }
                if (changes.isEmpty())
                    continue;
                Tr.info(tc, "Configuration documents changed: " + changes);
                try {
                    notifyListeners(changes.toArray(new ConfigChangeNotifier[0]));
                } catch (RuntimeException e) {
                    Tr.warning(tc, "A configuration change listener failed", e);
                }
            }
        }
    }
}
