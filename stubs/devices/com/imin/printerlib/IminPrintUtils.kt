// Test stand-in: plays a vendor printer SDK that takes text only, under one of the class names
// MyPosPrinterModule looks for, shaped from what the module's reflection looks for: a static
// getInstance(Context), open(), printText(String) and close(). open() fails while no printer is
// attached. It keeps the text it is sent.
package com.imin.printerlib

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class IminPrintUtils private constructor() {
    fun open() {
        check(attached) { "No printer attached" }
        events += "open"
    }

    fun printText(text: String) {
        events += "text"
        printed.append(text)
    }

    fun close() {
        events += "close"
    }

    companion object {
        @Volatile
        var attached = false
        val printed = StringBuffer()
        val events = CopyOnWriteArrayList<String>()

        @JvmStatic
        fun getInstance(context: Context): IminPrintUtils = IminPrintUtils()
    }
}
