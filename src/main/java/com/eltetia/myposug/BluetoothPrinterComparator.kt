package com.eltetia.myposug

import android.bluetooth.BluetoothDevice

// Orders devices by name, falling back to the address for unnamed devices
class BluetoothPrinterComparator : Comparator<Any> {
    /**
     * Throws if either argument is not a BluetoothDevice; unnamed devices sort by address.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val first = a as BluetoothDevice
        val second = b as BluetoothDevice
        return compareValues(first.name ?: first.address, second.name ?: second.address)
    }
}
