// Stand-in for the camera library's function interface.
package functions

interface ValueFunction {
    fun applyConfig(o: Any?): Any
}
