package uts.sdk.modules.limeShare

import io.dcloud.uts.UniError

/**
 * What fail and complete get when a share is refused: the code, its message from MyAPIErrors
 * and the subject UniErrorSubject.
 */
open class ShareFailImpl(errCode: Number) : UniError(UniErrorSubject, errCode, MyAPIErrors.get(errCode) ?: "")
