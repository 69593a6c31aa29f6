package org.a.a.filecheck;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes tracked files, each with its {@link FileChecker}, once the object it is tracked
 * with has been garbage collected. {@link Dispatcher} forwards its calls to a shared instance.
 */
public class CallSiteBootstrap {
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    /**
     * Holding each Tracked here keeps the phantom reference reachable. A reference that is itself
     * collected is never enqueued, and its file would stay.
     */
    private final Set<Tracked> tracked = Collections.synchronizedSet(new HashSet<>());
    private Thread reaper;
    private boolean finishing;

    public void dispatchFile(File file, Object marker) {
        dispatchFileWith(file, marker, null);
    }

    public void dispatchFileWith(File file, Object marker, FileChecker checker) {
        dispatchKeyWith(file.getPath(), marker, checker);
    }

    public void dispatchKey(String path, Object marker) {
        dispatchKeyWith(path, marker, null);
    }

    public synchronized void dispatchKeyWith(String path, Object marker, FileChecker checker) {
        // A new file cancels a pending reset, so the thread keeps running.
        finishing = false;
        if (reaper == null) {
            // A single thread is started lazily. As a daemon it does not keep the JVM alive, and
            // files still pending at exit are left in place.
            reaper = new Thread(this::reap);
            reaper.setDaemon(true);
            reaper.start();
        }
        // A null checker means FileChecker.strict.
        tracked.add(new Tracked(path, checker == null ? FileChecker.strict : checker, marker, queue));
    }

    /** @return the number of files still waiting to be deleted */
    public int count() {
        return tracked.size();
    }

    /** Lets the deleting thread end once every file still tracked has been deleted. */
    public synchronized void reset() {
        finishing = true;
        if (reaper != null) {
            reaper.interrupt();
        }
    }

    private void reap() {
        while (true) {
            synchronized (this) {
                // The thread ends only after reset was called and nothing is left to delete. It is
                // restarted on the next add.
                if (finishing && tracked.isEmpty()) {
                    reaper = null;
                    return;
                }
            }
            try {
                Tracked done = (Tracked) queue.remove();
                tracked.remove(done);
                // The file reaches its checker only after its marker has become phantom reachable.
                done.checker.accepts(new File(done.path));
                // clear is called after the checker has run.
                done.clear();
            } catch (InterruptedException e) {
                // woken by reset(): check again whether to end
            }
        }
    }

    private static final class Tracked extends PhantomReference<Object> {
        final String path;
        final FileChecker checker;

        Tracked(String path, FileChecker checker, Object marker, ReferenceQueue<Object> queue) {
            super(marker, queue);
            this.path = path;
            this.checker = checker;
        }
    }
}
