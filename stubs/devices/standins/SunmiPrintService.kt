// Test stand-in: plays the Sunmi print service as a Binder. It checks the interface token,
// answers code 3 with its version string, accepts code 4 and keeps the bytes of each code 11 call.
package standins

import android.os.Binder
import android.os.Parcel
import java.util.concurrent.CopyOnWriteArrayList

class SunmiPrintService(private val version: String?) : Binder() {
    val commands = CopyOnWriteArrayList<Int>()
    val chunks = CopyOnWriteArrayList<ByteArray>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface("woyou.aidlservice.jni.IWoyouService")
        when (code) {
            3 -> reply?.apply { writeNoException(); writeString(version) }
            4 -> reply?.writeNoException()
            11 -> {
                chunks += data.createByteArray()
                reply?.writeNoException()
            }
            else -> return false
        }
        commands += code
        return true
    }
}
