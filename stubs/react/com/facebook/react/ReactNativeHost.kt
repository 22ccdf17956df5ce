// Stand-in for React Native's application host (ReactApplication, ReactPackage, ReactNativeHost):
// the host makes one ReactApplicationContext and the native modules of the application's
// packages, finds a module by its name as JavaScript's NativeModules does, and invalidates every
// module when it is torn down.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost protected constructor(private val application: Application) {
    private var context: ReactApplicationContext? = null
    private val modules = LinkedHashMap<String, NativeModule>()

    protected abstract fun getPackages(): List<ReactPackage>

    @Synchronized
    fun getReactApplicationContext(): ReactApplicationContext =
        context ?: ReactApplicationContext(application).also { created ->
            context = created
            // A repeated name replaces the earlier module here; React Native throws unless
            // overriding is allowed.
            getPackages().forEach { reactPackage ->
                reactPackage.createNativeModules(created).forEach { modules[it.getName()] = it }
            }
        }

    @Synchronized
    fun getNativeModule(name: String): NativeModule? = modules[name]

    @Synchronized
    fun clear() {
        modules.values.forEach(NativeModule::invalidate)
        modules.clear()
        context = null
    }
}
