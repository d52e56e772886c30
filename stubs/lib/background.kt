// Stand-in for a background worker that is finished from a posted runner.
package background

class Worker {
    var finished = false

    fun finish() {
        finished = true
    }
}
