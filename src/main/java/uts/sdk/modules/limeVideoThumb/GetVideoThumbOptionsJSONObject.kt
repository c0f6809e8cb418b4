/*
 * Holds the JS-side options that getVideoThumbByJs copies into GetVideoThumbOptions.
 */
package uts.sdk.modules.limeVideoThumb

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetVideoThumbOptionsJSONObject: UTSJSONObject() {
	open lateinit var path: String
	open var time: Number? = null
	open var success: UTSCallback? = null
	// 失败回调，arg=错误信息
	open var fail: UTSCallback? = null
	// 执行完成后的回调
	open var complete: UTSCallback? = null
}
