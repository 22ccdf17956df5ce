/*
 * Shared test helpers. They fetch the native modules through the app's own React host, encode
 * base64 on one line, and provide a Promise that records its outcome and can be awaited for up to
 * ten seconds. printOverWifi plays a Wi-Fi printer on a loopback server socket.
 */
package com.eltetia.myposug

import android.util.Base64
import com.facebook.react.bridge.Promise
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** The modules as the app's own host creates them for JavaScript. */
fun reactHost() = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.also { it.getReactApplicationContext() }

/**
 * Goes through reactHost(), so the module is the one the app's host registers as "MyPosPrinter".
 */
fun printerModule() = reactHost().getNativeModule("MyPosPrinter") as MyPosPrinterModule

/**
 * NO_WRAP keeps the encoding free of line breaks.
 */
fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/** A Promise as JavaScript holds it: settled once, from any thread. */
class TestPromise : Promise {
    // Released by the first resolve or reject. A later call overwrites the fields but leaves the
    // latch at zero.
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    val isSettled get() = settled.count == 0L

    // Fails the test if nothing settles within 10 seconds, and returns this promise so calls can
    // chain.
    fun await(): TestPromise = apply { assertTrue("promise was not settled", settled.await(10, TimeUnit.SECONDS)) }
}

/** Plays a Wi-Fi printer on 127.0.0.1: returns the settled promise and the bytes received. */
fun printOverWifi(send: (port: Int, promise: TestPromise) -> Unit): Pair<TestPromise, ByteArray> =
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        server.soTimeout = 10_000
        val promise = TestPromise()
        // Port 0 lets the system pick a free port, and the 10-second soTimeout bounds the wait in
        // accept.
        send(server.localPort, promise)
        // readBytes reads until the module closes its socket, so the bytes are complete only once
        // the module has finished writing.
        val bytes = server.accept().use { it.getInputStream().readBytes() }
        promise.await() to bytes
    }
