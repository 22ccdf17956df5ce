/*
 * Supplies React Native with one package whose native modules are built for each React context: a
 * printer module and an alarm module, both given that context. Tests reach them through
 * getNativeModule by their JavaScript names.
 */
package com.eltetia.myposug

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {
  // The host creates the printer and alarm modules that JavaScript calls by name.
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(object : ReactPackage {
      override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MyPosPrinterModule(reactContext), MyPosAlarmModule(reactContext))
    })
  }
}
