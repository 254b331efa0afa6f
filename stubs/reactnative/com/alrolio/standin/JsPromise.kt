// Stand-in for the JavaScript side of a promise that a native module settles (React Native's own
// PromiseImpl needs native maps): it keeps the value or the rejection for the caller to read.
package com.alrolio.standin

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Keeps the one settlement of a promise for a test to read; every reject overload ends in settle.
 */
class JsPromise : Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    override fun resolve(value: Any?) = settle(value, null, null)

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        settle(null, code ?: "EUNSPECIFIED", message ?: throwable?.message)

    private fun settle(value: Any?, code: String?, message: String?) {
        // A second resolve or reject throws here, unlike React Native's PromiseImpl, which ignores
        // calls after the first.
        check(!settled) { "settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.message = message
    }

    override fun toString() = when {
        !settled -> "pending"
        code != null -> "rejected $code: $message"
        else -> "resolved $value"
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}
