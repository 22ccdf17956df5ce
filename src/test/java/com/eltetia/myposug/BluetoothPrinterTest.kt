/*
 * Exercises the printer module's Bluetooth paths under Robolectric: listing bonded devices, and
 * writing base64-decoded receipts, with and without a logo, to a given address.
 * ShadowBluetoothPrinterSocket keeps the written bytes per remote address, so a test reads exactly
 * what one address received. Listing is read straight after the call returns, while printing is
 * awaited because it settles later.
 */
package com.eltetia.myposug

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import standins.ShadowBluetoothPrinterSocket

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val receipt = "Order 17\n".toByteArray()

    /**
     * Runs before every test, so each starts with the permission granted, the adapter on and no
     * bytes left over from an earlier test.
     */
    @Before
    fun turnOnBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        ShadowBluetoothPrinterSocket.received.clear()
    }

    /**
     * Bonds one device per (name, address) pair. A null name is kept as is, so the listing's
     * fallback name can be checked.
     */
    private fun pair(vararg devices: Pair<String?, String>) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
        devices.map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also {
                shadowOf(it).setName(name)
                shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            }
        }.toSet()
    )

    private fun listPrinters() = TestPromise().also { printerModule().getBluetoothPrinters(it) }

    @Test
    fun listsPairedPrintersByName() {
        // The expected order fits sorting by name, with the address used when the name is null:
        // "00:00:00:00:00:02" sorts before "Alpha", yet that entry is reported under the name
        // "Bluetooth printer".
        pair("Zebra" to "00:00:00:00:00:03", null to "00:00:00:00:00:02", "Alpha" to "00:00:00:00:00:01")
        @Suppress("UNCHECKED_CAST")
        val printers = (listPrinters().value as WritableArray).toArrayList() as List<Map<String, Any?>>
        assertEquals(listOf("Bluetooth printer", "Alpha", "Zebra"), printers.map { it["name"] })
        assertEquals(listOf("00:00:00:00:00:02", "00:00:00:00:00:01", "00:00:00:00:00:03"), printers.map { it["address"] })
        // Only the first entry's bond state is checked, and pair() bonds every device it adds.
        assertEquals(BluetoothDevice.BOND_BONDED, printers[0]["bondState"])
    }

    @Test
    fun listIsRejectedWithoutPermissionOrWithBluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = listPrinters()
        assertEquals("MYPOS_BLUETOOTH_LIST_FAILED", off.code)
        assertEquals("Turn on Bluetooth before scanning paired printers", off.message)

        // The adapter is still off here, yet the permission message comes back, so a missing
        // permission is reported ahead of Bluetooth being off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val denied = listPrinters()
        assertEquals("MYPOS_BLUETOOTH_LIST_FAILED", denied.code)
        assertEquals("Bluetooth permission is required. Allow Nearby devices for MyPOSUg in Android Settings.", denied.message)
    }

    @Test
    fun receiptAndLogoAreWrittenToTheAddress() {
        // The address has spaces on both sides, but the bytes land under the bare address, so the
        // module trims it before connecting.
        val plain = TestPromise().also { printerModule().printBluetoothBase64(" 00:00:00:00:00:07 ", base64(receipt), it) }.await()
        assertEquals(true, plain.value)
        assertArrayEquals(receipt, ShadowBluetoothPrinterSocket.received.getValue("00:00:00:00:00:07").toByteArray())

        val logo = base64(blackLogo)
        val withLogo = TestPromise().also { printerModule().printBluetoothLogoAndBase64("00:00:00:00:00:08", logo, base64(receipt), 384, it) }.await()
        assertEquals(true, withLogo.value)
        // blackLogo is one row of eight black dots, so the expected bytes are its centred one-byte
        // raster and a line feed, followed by the receipt unchanged.
        assertArrayEquals(blackLogoRaster + receipt,
            ShadowBluetoothPrinterSocket.received.getValue("00:00:00:00:00:08").toByteArray())
    }

    @Test
    fun blankAddressIsRejected() {
        // An address made only of spaces counts as blank after trimming. It is rejected under the
        // general print-failure code, not a separate one.
        val promise = TestPromise().also { printerModule().printBluetoothBase64(" ", base64(receipt), it) }.await()
        assertEquals("MYPOS_BLUETOOTH_PRINT_FAILED", promise.code)
        assertEquals("Select a paired Bluetooth printer", promise.message)
    }
}
