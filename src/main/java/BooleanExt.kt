/**
 * 条件结果：WithData 携带数据，Otherwise 表示不成立
 */
sealed class BooleanExt<out T>

/**
 * Extends BooleanExt<Nothing>, so through out T this single object fits every BooleanExt<T>.
 */
object Otherwise : BooleanExt<Nothing>()

class WithData<out T>(val data: T) : BooleanExt<T>()
