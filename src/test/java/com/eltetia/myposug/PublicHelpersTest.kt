/*
 * Calls three public helpers directly. It sorts Bluetooth devices and reflected methods with their
 * comparators, and checks that the Sunmi service connection hands its binder to a waiter through
 * an AtomicReference and a CountDownLatch.
 */
package com.eltetia.myposug

import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class PublicHelpersTest {
    @Test
    fun comparatorsAndServiceConnectionDoWhatTheySay() {
        val devices = listOf("Zebra" to "AA:00:00:00:00:01", null to "CC:00:00:00:00:02", "Beta" to "BB:00:00:00:00:03").map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }
        // Beta, then the unnamed device, then Zebra fits sorting by name with the address used for
        // a missing name: "CC:00:00:00:00:02" falls between "Beta" and "Zebra".
        assertEquals(listOf("BB:00:00:00:00:03", "CC:00:00:00:00:02", "AA:00:00:00:00:01"),
            devices.sortedWith(BluetoothPrinterComparator()).map { it.address })

        val methods = listOf(String::class.java.getMethod("substring", Int::class.java, Int::class.java),
            String::class.java.getMethod("length"), String::class.java.getMethod("charAt", Int::class.java))
        // length takes no parameters, charAt one and substring two, so here the order follows
        // parameter count.
        assertEquals(listOf("length", "charAt", "substring"), methods.sortedWith(RawPrinterMethodComparator()).map { it.name })

        val binder = AtomicReference<IBinder>()
        val latch = CountDownLatch(1)
        val connection = SunmiServiceConnection(binder, latch)
        val service = Binder()
        connection.onServiceConnected(ComponentName("woyou.aidlservice.jni", "Service"), service)
        // A disconnect after the connect leaves the binder set and the latch at zero, so a waiter
        // still reads the binder.
        connection.onServiceDisconnected(null)
        assertSame(service, binder.get())
        assertEquals(0L, latch.count)
    }
}
