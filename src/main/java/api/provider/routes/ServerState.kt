/*
 * Lifecycle states of the embedded server, published through ServerManager.state.
 */
package api.provider.routes

enum class ServerState { NOT_RUNNING, STARTING, RUNNING }
