package uts.sdk.modules.limeShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * type is image, video, file or text. A text share reads summary, the others read path and then
 * imageUrl; title names the chooser.
 */
open class ShareOption(
	@JsonNotNull	open var type: String,
	open var title: String? = null,
	open var summary: String? = null,
	open var path: String? = null,
	open var href: String? = null,
	open var imageUrl: String? = null,
	open var imagePaths: UTSArray<String>? = null,
	open var videoPaths: UTSArray<String>? = null,
	open var audioPaths: UTSArray<String>? = null,
	open var filePaths: UTSArray<String>? = null,
	// 成功回调
	open var success: ((res: Any) -> Unit)? = null,
	// 失败回调，arg=ShareFailImpl
	open var fail: ((err: Any) -> Unit)? = null,
	// 执行完成后的回调
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
