package es.pelletra.dmr

/** Arranca un hilo con argumentos con nombre; lo hace CompatThreads. */
fun start(
    start: Boolean = true, isDaemon: Boolean = false, contextClassLoader: ClassLoader? = null,
    name: String? = null, priority: Int = -1, block: () -> Unit,
): Thread = CompatThreads.start(start, isDaemon, contextClassLoader, name, priority, block, 0, null)
