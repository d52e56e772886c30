package tasks

data class TaskEntity(
    val id: Long?,
    val gid: Long?,
    val name: String?,
    val notes: String?,
    val status: Int?,
    val startTime: Long?,
    val deadline: Long?,
    val remindTime: Long?,
    val frequency: Int?,
    val exp: Int?,
    val skillIds: String?,
    val coin: Long?,
    val coinVariable: Long?,
    val itemId: Long?,
    val itemCount: Int?,
    val words: String?,
    val categoryId: Long?,
    val endTime: Long?,
    val items: String?,
    val subTasks: String?,
)
