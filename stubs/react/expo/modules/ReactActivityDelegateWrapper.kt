// Stand-in for Expo's ReactActivityDelegateWrapper: it wraps the app's delegate and hands every
// call on to it.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override fun getMainComponentName(): String? = delegate.mainComponentName

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
