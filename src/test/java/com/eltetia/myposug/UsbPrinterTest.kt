/*
 * Tests USB printing: listing devices, picking one by vendor and product ID, writing the payload
 * in bulk transfers, and asking for permission by broadcast. usbDevice builds a device with one
 * interface and one bulk endpoint, and attachUsb adds it to Robolectric's UsbManager with or
 * without permission. usbPermissionRequest polls for the module's pending intent, and answer
 * replies as the system would. ShadowUsbPrinterConnection records claims, releases, transfer
 * lengths and bytes, and is cleared before each test.
 */
package com.eltetia.myposug

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.ShadowUsbPrinterConnection

/** A USB device with one interface whose only endpoint is bulk OUT (a printer) or bulk IN. */
fun usbDevice(name: String = "/dev/bus/usb/001/002", vendorId: Int = 1155, productId: Int = 22304, interfaceId: Int = 0, bulkOut: Boolean = true): UsbDevice {
    // Bit 7 of the endpoint address gives the USB direction: 0x02 is OUT endpoint 2, and 0x81 is
    // IN endpoint 1.
    val endpoint = UsbEndpoint(if (bulkOut) 0x02 else 0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
    val usbInterface = UsbInterface(interfaceId, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(endpoint)) }
    val configuration = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
    return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0", arrayOf(configuration), null,
        false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
}

fun attachUsb(device: UsbDevice, hasPermission: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    // Adds the device, or updates it if already present, with the given permission state.
    shadowOf(manager).addOrUpdateUsbDevice(device, hasPermission)
}

/** Waits for the module's USB permission request, which Android 14 takes only as an intent for this app's package. */
fun usbPermissionRequest(): PendingIntent {
    val context = RuntimeEnvironment.getApplication()
    // The action is the package name plus ".USB_PRINTER_PERMISSION", and the package is set
    // explicitly to match the module's request.
    val request = Intent(context.packageName + ".USB_PRINTER_PERMISSION").setPackage(context.packageName)
    repeat(400) {
        // FLAG_NO_CREATE returns only an existing match, so a result means the module has made its
        // request. Up to 400 tries 25 ms apart allow about ten seconds.
        PendingIntent.getBroadcast(context, 0, request, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("no USB permission was requested")
}

/** Answers the request as the system does. */
fun PendingIntent.answer(granted: Boolean) {
    send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    // Cancelled so a later lookup cannot find this answered request again.
    cancel()
    // Runs the main looper so the module's receiver handles the answer before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class UsbPrinterTest {
    /**
     * 10,000 bytes cycling through 0 to 250, so chunks written out of order would not compare
     * equal.
     */
    private val receipt = ByteArray(10_000) { (it % 251).toByte() }

    @Before
    fun clearPrinter() = ShadowUsbPrinterConnection.clearRecords()

    private fun printUsb(vendorId: String, productId: String) =
        TestPromise().also { printerModule().printUsbBase64(vendorId, productId, base64(receipt), it) }

    @Test
    fun listsDevicesWithABulkOutEndpoint() {
        attachUsb(usbDevice(interfaceId = 3), hasPermission = true)
        // This device has only a bulk IN endpoint, so it is not listed.
        attachUsb(usbDevice("/dev/bus/usb/001/003", 1133, 49271, bulkOut = false), hasPermission = true)
        val promise = TestPromise().also { printerModule().getUsbPrinters(it) }
        val printers = (promise.value as WritableArray).toArrayList()
        assertEquals(listOf(mapOf("deviceName" to "/dev/bus/usb/001/002", "vendorId" to 1155, "productId" to 22304,
            "interfaceId" to 3, "endpoint" to 2, "hasPermission" to true)), printers)
    }

    @Test
    fun printsToTheSelectedDeviceInPiecesOfAtMost4096Bytes() {
        attachUsb(usbDevice(), hasPermission = true)
        attachUsb(usbDevice("/dev/bus/usb/001/003", 1208, 3605, interfaceId = 1), hasPermission = true)
        // The spaces around " 1208 " are trimmed, and an empty product ID matches the device by
        // vendor alone. 10,000 bytes go out as 4,096 + 4,096 + 1,808, between one forced claim of
        // interface 1 and its release.
        assertEquals(true, printUsb(" 1208 ", "").await().value)
        assertArrayEquals(receipt, ShadowUsbPrinterConnection.received.toByteArray())
        assertEquals(listOf(4096, 4096, 1808), ShadowUsbPrinterConnection.transfers)
        assertEquals(listOf("claim 1 force=true", "release 1"), ShadowUsbPrinterConnection.events)

        val logo = TestPromise().also { printerModule().printUsbLogoAndBase64("", "22304", base64(blackLogo), base64(receipt), 384, it) }
        assertEquals(true, logo.await().value)
        // An empty vendor ID with product 22304 selects the first device on interface 0. Its
        // events add to the earlier ones because records are cleared only in setup.
        assertEquals(listOf("claim 1 force=true", "release 1", "claim 0 force=true", "release 0"), ShadowUsbPrinterConnection.events)
    }

    @Test
    fun withoutPermissionItAsksAndPrintsOnGrant() {
        attachUsb(usbDevice(), hasPermission = false)
        val promise = printUsb("1155", "22304")
        usbPermissionRequest().answer(granted = true)
        assertEquals(true, promise.await().value)
        assertArrayEquals(receipt, ShadowUsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun denialBusyAndMissingPrinterAreRejected() {
        // Nothing is attached yet, so no device matches.
        assertEquals("MYPOS_USB_PRINTER_NOT_FOUND", printUsb("1155", "").await().code)

        attachUsb(usbDevice(), hasPermission = false)
        val first = printUsb("1155", "")
        val request = usbPermissionRequest()
        // A second print while the first waits for permission is rejected as busy.
        assertEquals("MYPOS_USB_BUSY", printUsb("1155", "").await().code)
        request.answer(granted = false)
        assertEquals("MYPOS_USB_PERMISSION_DENIED", first.await().code)
        // After the denial no bulk transfer happened.
        assertEquals(emptyList<Int>(), ShadowUsbPrinterConnection.transfers)
    }

    @Test
    fun afterTeardownThePermissionAnswerIsNoLongerReceived() {
        attachUsb(usbDevice(), hasPermission = false)
        val promise = printUsb("1155", "")
        val request = usbPermissionRequest()
        // Tearing down the React host before the answer leaves the promise pending, so the
        // module's receiver no longer gets the broadcast.
        reactHost().clear()
        request.answer(granted = false)
        assertFalse(promise.isSettled)
    }
}
