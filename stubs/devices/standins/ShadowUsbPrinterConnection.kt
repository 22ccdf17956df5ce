// Test stand-in: plays a USB receipt printer behind every UsbDeviceConnection that
// ShadowUsbManager opens. It keeps the interface claims and releases, the length of each bulk
// transfer and the bytes it receives.
package standins

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowUsbPrinterConnection {
    @Implementation
    fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean {
        events += "claim ${usbInterface.id} force=$force"
        return true
    }

    @Implementation
    fun releaseInterface(usbInterface: UsbInterface): Boolean {
        events += "release ${usbInterface.id}"
        return true
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        synchronized(received) { received.write(buffer, offset, length) }
        transfers += length
        return length
    }

    companion object {
        val events = CopyOnWriteArrayList<String>()
        val transfers = CopyOnWriteArrayList<Int>()
        val received = ByteArrayOutputStream()

        fun clearRecords() {
            events.clear()
            transfers.clear()
            synchronized(received) { received.reset() }
        }
    }
}
