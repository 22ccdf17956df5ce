/*
 * Sends receipts to a Wi-Fi printer played by a loopback server socket and compares the bytes it
 * receives. A plain payload arrives as given. A logo, read from base64, a data URI or an http URL,
 * becomes a centred raster of dark dots with a closing line feed, placed before the receipt. png
 * draws test images, and raster builds the expected header.
 */
package com.eltetia.myposug

import android.graphics.Bitmap
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiPrinterTest {
    private val receipt = "Table 4\nTotal 12.50\n".toByteArray()

    @Test
    fun receiptArrivesAtHostAndPort() {
        val (promise, bytes) = printOverWifi { port, promise ->
            printerModule().printWifiBase64("127.0.0.1", port, base64(receipt), promise)
        }
        assertEquals(true, promise.value)
        assertArrayEquals(receipt, bytes)
    }

    @Test
    fun blankHostAndUnreachablePrinterAreRejected() {
        // The payload is not valid base64, yet the missing-IP code comes back, so the blank host
        // is caught first.
        val blank = TestPromise().also { printerModule().printWifiBase64("  ", 9100, "not base64 %%", it) }.await()
        assertEquals("MYPOS_PRINTER_IP_MISSING", blank.code)

        // Binds a free loopback port and closes it at once, so connecting there is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val unreachable = TestPromise().also { printerModule().printWifiBase64("127.0.0.1", closedPort, base64(receipt), it) }.await()
        assertEquals("MYPOS_PRINTER_FAILED", unreachable.code)

        // The logo variant reports the blank host under its own code, with the same message.
        val blankLogo = TestPromise().also { printerModule().printWifiLogoAndBase64(" ", 9100, base64(blackLogo), base64(receipt), 384, it) }.await()
        assertEquals("MYPOS_PRINTER_LOGO_FAILED", blankLogo.code)
        assertEquals("WiFi printer IP address is missing", blankLogo.message)
    }

    @Test
    fun logoGoesFirstAsACentredRasterOfDarkDots() {
        // Black, white, then transparent black: only the opaque dark dots are set.
        val logo = png(24, 2) { x -> if (x < 8) Color.BLACK else if (x < 16) Color.WHITE else Color.TRANSPARENT }
        val (promise, bytes) = printOverWifi { port, promise ->
            printerModule().printWifiLogoAndBase64("127.0.0.1", port, base64(logo), base64(receipt), 384, promise)
        }
        assertEquals(true, promise.value)
        // 24 dots make 3 bytes per row: the 8 black dots set 0xff, while the white and transparent
        // ones stay 0.
        val row = byteArrayOf(0xff.toByte(), 0, 0)
        assertArrayEquals(raster(3, 2) + row + row + '\n'.code.toByte() + receipt, bytes)
    }

    @Test
    fun logoIsReadFromADataUriOrAnHttpUrl() {
        val logo = blackLogo
        val expected = blackLogoRaster + receipt
        // Port 0 lets the system choose a free port for the JDK's HTTP server.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/logo.png") { exchange ->
            exchange.sendResponseHeaders(200, logo.size.toLong())
            exchange.responseBody.use { it.write(logo) }
        }
        server.start()
        try {
            for (source in listOf("data:image/png;base64," + base64(logo), "http://127.0.0.1:${server.address.port}/logo.png")) {
                val (_, bytes) = printOverWifi { port, promise ->
                    printerModule().printWifiLogoAndBase64("127.0.0.1", port, source, base64(receipt), 384, promise)
                }
                // Both sources must give the same raster as the base64 logo.
                assertArrayEquals(source, expected, bytes)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun logoWidthIsKeptTo192To576DotsAndNeverEnlarged() {
        // An 800 by 100 black image keeps an 8:1 width-to-height ratio when scaled.
        val wide = png(800, 100) { Color.BLACK }
        // Requested width -> width in bytes and rows, keeping the 8:1 aspect.
        for ((requested, size) in listOf(100 to 24, 384 to 48, 1000 to 72)) {
            val (_, bytes) = printOverWifi { port, promise ->
                printerModule().printWifiLogoAndBase64("127.0.0.1", port, base64(wide), "", requested, promise)
            }
            // 100 is raised to 192 dots, giving 24 bytes and 24 rows. 384 gives 48 of each, and
            // 1,000 is capped at 576 dots, giving 72.
            assertArrayEquals("requested $requested", raster(size, size), bytes.copyOfRange(0, 11))
            // The total is an 11-byte header, size rows of size bytes, then a line feed. For 384
            // that is 11 + 2,304 + 1 = 2,316.
            assertEquals(11 + size * size + 1, bytes.size)
        }
    }

    @Test
    fun unreadableLogoIsRejected() {
        val promise = TestPromise().also {
            printerModule().printWifiLogoAndBase64("127.0.0.1", 9100, base64("not an image".toByteArray()), base64(receipt), 384, it)
        }.await()
        assertEquals("MYPOS_PRINTER_LOGO_FAILED", promise.code)
        assertEquals("The uploaded logo is not a readable image", promise.message)
    }
}

/** A PNG made here, coloured pixel by pixel. */
fun png(width: Int, height: Int, colour: (x: Int) -> Int): ByteArray {
    // ARGB_8888 keeps alpha, so transparent pixels stay distinct. Colour depends only on x, so
    // every row is the same.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) bitmap.setPixel(x, y, colour(x))
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** ESC a 1 (centre), then the GS v 0 header for a raster of this size. */
fun raster(widthBytes: Int, rows: Int) =
    byteArrayOf(0x1b, 0x61, 1, 0x1d, 0x76, 0x30, 0, widthBytes.toByte(), 0, rows.toByte(), 0)

/** A logo of one row of eight black dots, and what it prints as. */
val blackLogo get() = png(8, 1) { Color.BLACK }
/**
 * Eight black dots fill one raster byte, 0xff, followed by the closing line feed.
 */
val blackLogoRaster get() = raster(1, 1) + 0xff.toByte() + '\n'.code.toByte()
