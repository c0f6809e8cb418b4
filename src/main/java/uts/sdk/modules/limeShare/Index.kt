/*
 * Shares plain text or one local file with other apps through the Android share chooser.
 * shareWithSystem checks the type first, then the text or the path, then that the path resolves to
 * an existing file. Each failed check passes a ShareFailImpl built from its code to fail and then
 * to complete. The ByJs functions expose both functions to JS callers.
 */
package uts.sdk.modules.limeShare

import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import java.io.File

val UniErrorSubject: String = "lime-share"
/**
 * Codes 9010001 to 9010004 match the checks in shareWithSystem, in the order those checks run.
 */
val MyAPIErrors: Map<Number, String> = Map<Number, String>(
	_uA(
		_uA(9010001, "分享失败：类型不对"),
		_uA(9010002, "分享失败：缺少文件路径"),
		_uA(9010003, "分享失败：文件路径不正确"),
		_uA(9010004, "分享失败：文本内容为空"),
		_uA(-1, "当前不支持")
	)
)

fun getResourcePath(path: String): String? {
	if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/")) {
		return null
	} else if (path.startsWith("file://")) {
		return path.substring(7)
	} else if (path.startsWith("unifile://")) {
		return UTSAndroid.convert2AbsFullPath(path)
	}
	return UTSAndroid.convert2AbsFullPath(path)
}

/**
 * 调用系统分享到其他app，仅原生App
 */
fun shareWithSystem(options: ShareOption): Unit {
	// The activity is asserted non-null, so this throws before any callback if there is no current
	// activity.
	val activity = UTSAndroid.getUniActivity()!!
	val intent = Intent(Intent.ACTION_SEND)
	if (!_uA("image", "video", "file", "text").includes(options.type)) {
		val resultErr = ShareFailImpl(9010001);
		if (options.fail != null) {
			options.fail!!(resultErr)
		}
		if (options.complete != null) {
			options.complete!!(resultErr)
		}
		return
	}
	if (options.type == "text") {// 文本
		if (options.summary == null || options.summary == "") {
			val resultErr = ShareFailImpl(9010004);
			if (options.fail != null) {
				options.fail!!(resultErr)
			}
			if (options.complete != null) {
				options.complete!!(resultErr)
			}
			return
		}
		intent.type = "text/plain"
		intent.putExtra(Intent.EXTRA_TEXT, options.summary)
	} else {
		// path wins when both path and imageUrl are set.
		val resultPath: String? = options.path ?: options.imageUrl
		if (resultPath == null) {
			val resultErr = ShareFailImpl(9010002);
			if (options.fail != null) {
				options.fail!!(resultErr)
			}
			if (options.complete != null) {
				options.complete!!(resultErr)
			}
			return
		}
		val path = getResourcePath(resultPath)
		if (path == null) {
			val resultErr = ShareFailImpl(9010003);
			if (options.fail != null) {
				options.fail!!(resultErr)
			}
			if (options.complete != null) {
				options.complete!!(resultErr)
			}
			return
		}
		val target = File(path)
		// A path that resolves but names no file gets the same 9010003 as one that cannot be
		// resolved.
		if (!target.exists()) {
			val resultErr = ShareFailImpl(9010003);
			if (options.fail != null) {
				options.fail!!(resultErr)
			}
			if (options.complete != null) {
				options.complete!!(resultErr)
			}
			return
		}
		if (options.type == "image") {// 图片
			intent.type = "image/*"
		} else if (options.type == "video") {// 视频
			intent.type = "video/*"
		} else {// 文件
			intent.type = "*/*"
		}
		// 获取文件的URI
		val fileUri = UTSAndroid.getFileProviderUri(target)
		intent.putExtra(Intent.EXTRA_STREAM, fileUri)
	}

	// Success and complete run as soon as the chooser is launched, so they do not say whether the
	// user picked a target.
	activity.startActivity(Intent.createChooser(intent, options.title ?: "分享到"))

	if (options.success != null) {
		options.success!!("分享成功")
	}
	if (options.complete != null) {
		options.complete!!("分享成功")
	}
	return
}

// 用于JS
fun getResourcePathByJs(path: String): String? {
	return getResourcePath(path)
}

// 用于JS
fun shareWithSystemByJs(options: ShareOptionJSONObject) {
	// Wraps each JS callback so that an unset one is skipped.
	shareWithSystem(ShareOption(options.type, options.title, options.summary, options.path, options.href, options.imageUrl, options.imagePaths, options.videoPaths, options.audioPaths, options.filePaths, { res ->
		if (options.success != null) {
			options.success!!(res)
		}
	}, { err ->
		if (options.fail != null) {
			options.fail!!(err)
		}
	}, { complete ->
		if (options.complete != null) {
			options.complete!!(complete)
		}
	}))
}
