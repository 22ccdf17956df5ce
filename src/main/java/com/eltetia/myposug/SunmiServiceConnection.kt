package com.eltetia.myposug

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// Stores the binder of the connected Sunmi service and releases the waiting latch
class SunmiServiceConnection(
    private val binderRef: AtomicReference<IBinder>,
    private val latch: CountDownLatch
) : ServiceConnection {
    /**
     * The binder is stored before the countdown, so a waiter released by the latch sees it.
     */
    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        binderRef.set(service)
        latch.countDown()
    }

    /**
     * Disconnection leaves the stored binder and latch untouched.
     */
    override fun onServiceDisconnected(className: ComponentName?) {
    }
}
