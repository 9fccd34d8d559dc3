package es.pelletra.dmr;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class CompatThreads {
    private CompatThreads() {
    }

    // start, mask and marker are accepted but not used; the thread is always started.
    static Thread start(boolean start, boolean daemon, ClassLoader contextClassLoader, String name, int priority,
            Function0<Unit> block, int mask, Object marker) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                block.invoke();
            }
        });
        // Daemon status must be set before start(); Thread rejects the change once the thread is
        // running.
        thread.setDaemon(daemon);
        if (name != null) {
            thread.setName(name);
        }
        if (contextClassLoader != null) {
            thread.setContextClassLoader(contextClassLoader);
        }
        // Out-of-range priorities are skipped rather than passed on, since setPriority throws for
        // them; the thread keeps its default priority.
        if (priority >= 1 && priority <= 10) {
            thread.setPriority(priority);
        }
        thread.start();
        return thread;
    }
}
