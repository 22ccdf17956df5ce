// Stand-in for the React Native bridge types that the native modules use: the application
// context, the module base class, the @ReactMethod marker and the Promise handed to each call.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext)

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
    override fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
