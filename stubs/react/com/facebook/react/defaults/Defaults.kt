// Stand-in for React Native's default delegate and New Architecture entry point. This host
// renders no React views, so Fabric stays off.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = false
}
