/*
 * Builds BaseResult values for success (code 0) and failure (code -1, null data), with defaults so
 * callers usually pass only data or a message.
 */
package app.info

import com.ixmeto.library.entity.BaseResult

/**
 * 创建统一返回结果
 *
 */
object ResultFactory {

    /**
     * 创建成功结果
     */
    fun <T> createSuccessResult(
        data: T,
        flag: String = "success",
        code: Int = 0,
        msg: String = "成功"
    ): BaseResult<T> {
        return BaseResult(data, flag, code, msg)
    }

    /**
     * 创建失败结果
     */
    fun <T> createFailResult(
        msg: String = "失败",
        flag: String = "fail",
        code: Int = -1
    ): BaseResult<T> {
        return BaseResult(null as T, flag, code, msg)
    }

}
