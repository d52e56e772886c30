/*
 * Process-wide registry keyed by class; register replaces any earlier service of the same class.
 */
package di

object ServiceLocator {
    private val services = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    /**
     * Throws IllegalStateException naming the class when nothing is registered for it.
     */
    fun <T : Any> get(type: Class<T>): T = type.cast(services[type] ?: error("${type.name} is not registered"))
}
