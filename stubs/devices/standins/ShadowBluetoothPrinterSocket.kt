// Test stand-in: plays a Bluetooth receipt printer at the far end of every BluetoothSocket.
// Connecting succeeds, and what is written is kept under the remote device's address.
package standins

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(BluetoothSocket::class)
class ShadowBluetoothPrinterSocket {
    @RealObject
    private lateinit var socket: BluetoothSocket

    @Implementation
    fun connect() {}

    @Implementation
    fun getOutputStream(): OutputStream = received.getOrPut(socket.remoteDevice.address) { ByteArrayOutputStream() }

    @Implementation
    fun close() {}

    companion object {
        val received = ConcurrentHashMap<String, ByteArrayOutputStream>()
    }
}
