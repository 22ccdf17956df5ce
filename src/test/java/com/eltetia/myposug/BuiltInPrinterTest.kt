/*
 * Drives printBuiltInBase64, its logo variant and getBuiltInPrinterInfo through each built-in
 * route the module tries: a USB printer, the Sunmi AIDL service, a vendor SDK found by class name,
 * and a bonded inner Bluetooth printer. Before each test no SDK printer is attached, and the USB,
 * Bluetooth and SDK records are empty. Each test therefore sets up only the routes it checks and
 * reads where the receipt went. The tests pin which route wins when two are present, how each
 * route receives the bytes, and the rejection that names every route with its reason.
 */
package com.eltetia.myposug

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.bridge.WritableMap
import com.imin.printerlib.IminPrintUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import standins.ShadowBluetoothPrinterSocket
import standins.ShadowUsbPrinterConnection
import standins.SunmiPrintService

@RunWith(RobolectricTestRunner::class)
class BuiltInPrinterTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val application get() = RuntimeEnvironment.getApplication()
    // ESC @, text, GS ! 0x11 (double size), text.
    private val receipt = byteArrayOf(0x1b, 0x40) + "Hello\n".toByteArray() + byteArrayOf(0x1d, 0x21, 0x11) + "Total 5\n".toByteArray()

    @Before
    fun nothingAttached() {
        IminPrintUtils.attached = false
        IminPrintUtils.printed.setLength(0)
        IminPrintUtils.events.clear()
        ShadowUsbPrinterConnection.clearRecords()
        ShadowBluetoothPrinterSocket.received.clear()
    }

    private fun printBuiltIn(payload: ByteArray = receipt) = TestPromise().also { printerModule().printBuiltInBase64(base64(payload), it) }

    /**
     * Registers a service under the Sunmi package and action and makes bindService call
     * onServiceConnected at once with the given service, so the module binds without the looper
     * having to run.
     */
    private fun installSunmi(service: SunmiPrintService) {
        val component = ComponentName("woyou.aidlservice.jni", "woyou.aidlservice.jni.PrinterService")
        val action = "woyou.aidlservice.jni.IWoyouService"
        shadowOf(application.packageManager).addServiceIfNotPresent(component)
        shadowOf(application.packageManager).addIntentFilterForService(component, IntentFilter(action))
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(Intent(action).setPackage(component.packageName), component, service)
        shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    /**
     * setBondedDevices replaces the whole bonded set, so a second call leaves only the newer
     * device.
     */
    private fun pairInnerPrinter(name: String, address: String) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }))
    }

    /**
     * Awaits the info promise and turns the resolved map into a HashMap for lookups by key.
     */
    private fun info() = (TestPromise().also { printerModule().getBuiltInPrinterInfo(it) }.await().value as WritableMap).toHashMap()

    @Test
    fun grantedUsbPrinterComesFirst() {
        // Both a permitted USB printer and a Sunmi service are present, and every byte reaches the
        // USB connection, so a permitted USB printer wins.
        attachUsb(usbDevice(), hasPermission = true)
        installSunmi(SunmiPrintService("2.1.0"))
        assertEquals(true, printBuiltIn().await().value)
        assertArrayEquals(receipt, ShadowUsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun sunmiServiceGetsThePayloadInChunksOfAtMost8192Bytes() {
        val service = SunmiPrintService("2.1.0")
        installSunmi(service)
        val payload = ByteArray(20_000) { it.toByte() }
        assertEquals(true, printBuiltIn(payload).await().value)
        assertEquals(listOf(3, 4, 11, 11, 11), service.commands)
        // The worked split is 20,000 = 8,192 + 8,192 + 3,616, and the chunks joined back in order
        // must equal the payload.
        assertEquals(listOf(8192, 8192, 3616), service.chunks.map { it.size })
        assertArrayEquals(payload, service.chunks.reduce(ByteArray::plus))
        // No connection is left bound after the print, so the module unbinds the service once it
        // is done.
        assertTrue(shadowOf(application).boundServiceConnections.isEmpty())
    }

    @Test
    fun vendorSdkThatTakesTextGetsTheReceiptText() {
        // With attached set, open() succeeds. Otherwise it throws and this route cannot print.
        IminPrintUtils.attached = true
        val logo = base64(blackLogo)
        val promise = TestPromise().also { printerModule().printBuiltInLogoAndBase64(logo, base64(receipt), 384, it) }
        assertEquals(true, promise.await().value)
        // The logo's raster is dropped; its closing line feed stays.
        assertEquals("\nHello\nTotal 5\n", IminPrintUtils.printed.toString())
        // ESC @ and GS ! 0x11 are missing from the printed text, so only the text bytes reach
        // printText. The SDK sees exactly one open, one text and one close.
        assertEquals(listOf("open", "text", "close"), IminPrintUtils.events)
    }

    @Test
    fun pairedInnerBluetoothPrinterByKnownAddressOrName() {
        // "Kitchen" is not the name the module looks for, so this device is picked by its address.
        pairInnerPrinter("Kitchen", "00:11:22:33:44:55")
        assertEquals(true, printBuiltIn().await().value)
        assertArrayEquals(receipt, ShadowBluetoothPrinterSocket.received.getValue("00:11:22:33:44:55").toByteArray())

        // This replaces the bonded set, so only this device remains, and it is picked by the name
        // "InnerPrinter".
        pairInnerPrinter("InnerPrinter", "00:00:00:00:00:09")
        assertEquals(true, printBuiltIn().await().value)
        assertArrayEquals(receipt, ShadowBluetoothPrinterSocket.received.getValue("00:00:00:00:00:09").toByteArray())
    }

    @Test
    fun usbPrinterWithoutPermissionIsAskedForAndPrintsOnGrant() {
        attachUsb(usbDevice(), hasPermission = false)
        // The promise stays pending while the module asks for USB permission. usbPermissionRequest
        // finds that request, and granting it lets the print go on.
        val promise = printBuiltIn()
        usbPermissionRequest().answer(granted = true)
        assertEquals(true, promise.await().value)
        assertArrayEquals(receipt, ShadowUsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun withNothingPresentTheRejectionNamesEveryPathTried() {
        // The service reports a null version, and in this test Bluetooth permission is never
        // granted, no USB device is attached and the SDK has no printer. The message lists each
        // route's reason in the order checked.
        installSunmi(SunmiPrintService(null))
        val promise = printBuiltIn().await()
        assertEquals("MYPOS_BUILT_IN_PRINT_FAILED", promise.code)
        // The string is trimmed so an empty manufacturer or model leaves no stray space.
        // startsWith is used because more text follows the listed routes.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        assertTrue(promise.message!!, promise.message!!.startsWith("The built-in printer on $device did not respond. Tried: " +
            "Sunmi printer service (unexpected service version); vendor printer SDKs (none found); " +
            "internal Bluetooth printer (Nearby devices permission needed); internal USB printer (none). "))

        val logo = TestPromise().also { printerModule().printBuiltInLogoAndBase64(base64(blackLogo), base64(receipt), 384, it) }
        // The logo variant fails with its own code when no route prints.
        assertEquals("MYPOS_BUILT_IN_LOGO_FAILED", logo.await().code)
    }

    @Test
    fun infoReportsWhatIsFound() {
        val none = info()
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}".trim(), none["device"])
        assertEquals(Build.VERSION.SDK_INT, none["androidVersion"])
        assertEquals(false, none["sunmiService"])
        assertEquals("Nearby devices permission needed", none["innerBluetooth"])
        assertEquals("none", none["usb"])
        // The vendor SDK stand-in is on the test classpath, so its class always loads here.
        assertEquals(listOf("com.imin.printerlib.IminPrintUtils"), none["vendorSdks"])

        installSunmi(SunmiPrintService("2.1.0"))
        pairInnerPrinter("InnerPrinter", "00:00:00:00:00:09")
        attachUsb(usbDevice(), hasPermission = false)
        val found = info()
        assertEquals(true, found["sunmiService"])
        assertEquals("InnerPrinter (00:00:00:00:00:09)", found["innerBluetooth"])
        // 1155 and 22304 are usbDevice's default IDs, and attaching without permission adds
        // "(permission needed)".
        assertEquals("vendor 1155 / product 22304 (permission needed)", found["usb"])
    }
}
