package ixsario.tachidesk.cloud.websocket

/**
 * 同步操作的统计信息
 */
data class SyncCounter(
    /**
     * 下载进度
     */
    /**
     * 下载总量
     */
    val downloadTotalCount: Int? = null,
    /**
     * 下载完成量
     */
    val downloadedCount: Int? = null,
    /**
     * 已应用
     */
    val appliedCount: Int? = null,

    /**
     * 上传进度
     */
    /**
     * 上传总量
     */
    val uploadTotalCount: Int? = null,

    /**
     * 上传完成量
     */
    val uploadedCount: Int? = null,


    /**
     * 二次下载
     */
    val downloadTotalCount2: Int? = null,
    val downloadedCount2: Int? = null,
    val appliedCount2: Int? = null,
)
