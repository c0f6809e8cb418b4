/*
 * Holds the options for a system share as fields that a caller sets one by one before passing the
 * object to shareWithSystemByJs. type is the one field that must be set; every other field may
 * stay null. ShareTest shows success and complete getting a message, or fail and complete getting
 * a UniError.
 */
package uts.sdk.modules.limeShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ShareOptionJSONObject: UTSJSONObject() {
	/**
	 * Must be set before shareWithSystemByJs reads it, or lateinit access throws.
	 */
	open lateinit var type: String
	open var title: String? = null
	open var summary: String? = null
	open var path: String? = null
	open var href: String? = null
	open var imageUrl: String? = null
	open var imagePaths: UTSArray<String>? = null
	open var videoPaths: UTSArray<String>? = null
	open var audioPaths: UTSArray<String>? = null
	open var filePaths: UTSArray<String>? = null
	open var success: UTSCallback? = null
	// 失败回调，arg=ShareFailImpl
	open var fail: UTSCallback? = null
	// 执行完成后的回调
	open var complete: UTSCallback? = null
}
