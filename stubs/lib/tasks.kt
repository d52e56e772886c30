// Stand-ins for the task library's task and its completion listener.
package tasks

open class Task

interface CompletionListener {
    fun onClose(task: Task)
}
