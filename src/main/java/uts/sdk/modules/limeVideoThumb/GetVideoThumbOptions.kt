package uts.sdk.modules.limeVideoThumb

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * time is in milliseconds and null means 0. getVideoThumb reports through success or fail, then
 * complete with the same argument.
 */
open class GetVideoThumbOptions(
	@JsonNotNull	open var path: String,
	open var time: Number? = null,
	// 成功回调,arg=目标文件路径
	open var success: ((arg: String) -> Unit)? = null,
	// 失败回调，arg=错误信息
	open var fail: ((arg: Any) -> Unit)? = null,
	// 执行完成后的回调
	open var complete: ((arg: Any) -> Unit)? = null
) : UTSObject()
