/*
 * Sends receipt bytes from React Native to a printer over a Wi-Fi TCP socket, a paired Bluetooth
 * RFCOMM link, a USB bulk endpoint or a chain of built-in printer fallbacks. Each print method
 * decodes a Base64 ESC/POS payload and may put in front of it a raster logo built by
 * imageToEscPos. It then passes the bytes to a write helper on a new thread and settles the
 * promise with true or a coded rejection. When a USB device lacks permission, the job is parked in
 * the single pendingUsbPrint slot. The receiver registered in init finishes it after the user
 * answers the system dialog, and invalidate unregisters that receiver.
 */
package com.eltetia.myposug

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Every print method runs its blocking I/O on a thread it starts itself. Only the two list methods
 * run directly on the thread that calls the module.
 */
class MyPosPrinterModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Bundles a USB device with the first interface and bulk OUT endpoint found on it; writeUsb
     * derives this again from the device instead of keeping it.
     */
    private data class UsbPrinterTarget(val device: UsbDevice, val usbInterface: UsbInterface, val endpoint: UsbEndpoint)
    /**
     * Holds the bytes and the promise of one print while the USB permission dialog is open. The
     * receiver or an error path later takes them out of the slot.
     */
    private data class PendingUsbPrint(val device: UsbDevice, val bytes: ByteArray, val promise: Promise)
    /**
     * Prefixing the package keeps the action unique to this app. The same string builds the
     * receiver's filter and every permission PendingIntent, so they only match while both use this
     * value.
     */
    private val usbPermissionAction = reactContext.packageName + ".USB_PRINTER_PERMISSION"
    /**
     * Only one permission request may be open at a time, across both USB print methods and
     * writeBuiltIn. compareAndSet(null, …) claims the slot, and a second caller is rejected as
     * busy instead of replacing the first job.
     */
    private val pendingUsbPrint = AtomicReference<PendingUsbPrint?>(null)
    // Standard Bluetooth Serial Port Profile (SPP) UUID.
    private val serialPortUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Settles the parked USB job once the system reports the user's choice in the permission
     * dialog.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The filter already limits the action, but a null intent or a foreign action is still
            // ignored here.
            if (intent?.action != usbPermissionAction) return
            // getAndSet(null) both claims and frees the slot in one step. A second or unrelated
            // broadcast finds nothing and returns, so each parked promise is settled at most once.
            val pending = pendingUsbPrint.getAndSet(null) ?: return
            // A missing EXTRA_PERMISSION_GRANTED counts as a denial.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                pending.promise.reject("MYPOS_USB_PERMISSION_DENIED", "USB printer permission was denied")
                return
            }
            // onReceive runs on the main thread, and writeUsb can block up to 7 seconds per chunk,
            // so the transfer moves to its own thread.
            Thread {
                try {
                    writeUsb(pending.device, pending.bytes)
                    pending.promise.resolve(true)
                } catch (error: Exception) {
                    pending.promise.reject("MYPOS_USB_PRINT_FAILED", error.message ?: "Could not print to USB printer", error)
                }
            }.start()
        }
    }

    init {
        val filter = IntentFilter(usbPermissionAction)
        // From API 33 the registration takes an exported flag, and this marks the receiver not
        // exported. Older releases only have the call without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            reactContext.registerReceiver(usbPermissionReceiver, filter)
        }
    }

    /**
     * JavaScript reaches this module under this name, so renaming it breaks every caller on the JS
     * side.
     */
    override fun getName(): String = "MyPosPrinter"

    override fun invalidate() {
        try {
            // Unregistering a receiver that is not registered throws. That is ignored so
            // super.invalidate always runs.
            reactContext.unregisterReceiver(usbPermissionReceiver)
        } catch (_: Exception) {
        }
        super.invalidate()
    }

    @ReactMethod
    fun printWifiBase64(host: String, port: Int, payloadBase64: String, promise: Promise) {
        // The socket is declared outside try so the finally block can close it whether connect,
        // write or decode failed.
        Thread {
            var socket: Socket? = null
            try {
                // A host that is blank after trimming is rejected before any network work, and
                // return@Thread ends only this worker thread.
                val normalizedHost = host.trim()
                if (normalizedHost.isEmpty()) {
                    promise.reject("MYPOS_PRINTER_IP_MISSING", "WiFi printer IP address is missing")
                    return@Thread
                }
                // Malformed Base64 throws IllegalArgumentException, and the catch below turns it
                // into MYPOS_PRINTER_FAILED.
                val bytes = Base64.decode(payloadBase64, Base64.DEFAULT)
                socket = Socket()
                // Connecting waits at most 7000 ms. An unresolvable host or a refused port throws
                // into the same rejection path.
                socket.connect(InetSocketAddress(normalizedHost, port), 7000)
                socket.soTimeout = 7000
                // use closes the stream, which also closes the socket. The later close in finally
                // is then a harmless second close.
                socket.getOutputStream().use { out ->
                    out.write(bytes)
                    out.flush()
                }
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("MYPOS_PRINTER_FAILED", error.message ?: "Could not print to WiFi printer", error)
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    @ReactMethod
    fun printWifiLogoAndBase64(host: String, port: Int, imageData: String, payloadBase64: String, maxWidth: Int, promise: Promise) {
        Thread {
            try {
                // The logo is converted first, and it may be downloaded when imageData is an
                // http(s) URL. Any image failure rejects with MYPOS_PRINTER_LOGO_FAILED before a
                // connection is made.
                val logo = imageToEscPos(imageData, maxWidth)
                val receipt = Base64.decode(payloadBase64, Base64.DEFAULT)
                // The logo bytes go first, so the printer draws the image before the receipt text.
                val bytes = ByteArrayOutputStream().apply {
                    write(logo)
                    write(receipt)
                }.toByteArray()
                writeWifi(host, port, bytes)
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("MYPOS_PRINTER_LOGO_FAILED", error.message ?: "Could not print receipt logo", error)
            }
        }.start()
    }

    @ReactMethod
    fun printBuiltInBase64(payloadBase64: String, promise: Promise) {
        Thread {
            try {
                val bytes = Base64.decode(payloadBase64, Base64.DEFAULT)
                // writeBuiltIn returns false only when it has parked this promise for the USB
                // permission receiver. Resolving here would then settle the promise twice.
                if (writeBuiltIn(bytes, promise)) promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("MYPOS_BUILT_IN_PRINT_FAILED", error.message ?: "Could not print to the built-in printer", error)
            }
        }.start()
    }

    @ReactMethod
    fun printBuiltInLogoAndBase64(imageData: String, payloadBase64: String, maxWidth: Int, promise: Promise) {
        Thread {
            try {
                // A logo failure and a decode failure both surface as MYPOS_BUILT_IN_LOGO_FAILED,
                // because both happen inside this try.
                val bytes = ByteArrayOutputStream().apply {
                    write(imageToEscPos(imageData, maxWidth))
                    write(Base64.decode(payloadBase64, Base64.DEFAULT))
                }.toByteArray()
                if (writeBuiltIn(bytes, promise)) promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("MYPOS_BUILT_IN_LOGO_FAILED", error.message ?: "Could not print the receipt on the built-in printer", error)
            }
        }.start()
    }

    @ReactMethod
    fun printUsbBase64(vendorId: String, productId: String, payloadBase64: String, promise: Promise) {
        Thread {
            try {
                val bytes = Base64.decode(payloadBase64, Base64.DEFAULT)
                // Blank or non-numeric IDs match any vendor or product, so the first device with a
                // bulk OUT endpoint is used.
                val target = findUsbPrinter(vendorId, productId)
                if (target == null) {
                    promise.reject("MYPOS_USB_PRINTER_NOT_FOUND", "No USB receipt printer was found")
                    return@Thread
                }
                val manager = usbManager()
                // With permission already granted, the print runs on this thread and the slot is
                // never touched.
                if (manager.hasPermission(target.device)) {
                    writeUsb(target.device, bytes)
                    promise.resolve(true)
                    return@Thread
                }
                // Fails when another parked job holds the slot, and that job is left untouched.
                if (!pendingUsbPrint.compareAndSet(null, PendingUsbPrint(target.device, bytes, promise))) {
                    promise.reject("MYPOS_USB_BUSY", "Another USB print permission request is already open")
                    return@Thread
                }
                // From Android 12 on, a PendingIntent must declare mutability. It is mutable so
                // the system can add the permission-granted extra and the device, and from Android
                // 14 on a mutable one must wrap an explicit intent, so it names this app's package.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val permissionIntent = PendingIntent.getBroadcast(reactContext, 0, Intent(usbPermissionAction).setPackage(reactContext.packageName), flags)
                // Opens the system dialog and ends this thread without settling the promise. The
                // receiver resolves or rejects it later.
                manager.requestPermission(target.device, permissionIntent)
            } catch (error: Exception) {
                // Clears the slot if it holds this print's request, which the permission request
                // itself threw on. The receiver then finds nothing to settle.
                pendingUsbPrint.updateAndGet { if (it?.promise === promise) null else it }
                promise.reject("MYPOS_USB_PRINT_FAILED", error.message ?: "Could not print to USB printer", error)
            }
        }.start()
    }

    @ReactMethod
    fun printUsbLogoAndBase64(vendorId: String, productId: String, imageData: String, payloadBase64: String, maxWidth: Int, promise: Promise) {
        Thread {
            try {
                val bytes = ByteArrayOutputStream().apply {
                    // The logo is built before the printer is looked up, so an unreadable image
                    // rejects even when no USB printer is attached.
                    write(imageToEscPos(imageData, maxWidth))
                    write(Base64.decode(payloadBase64, Base64.DEFAULT))
                }.toByteArray()
                val target = findUsbPrinter(vendorId, productId)
                if (target == null) {
                    promise.reject("MYPOS_USB_PRINTER_NOT_FOUND", "No USB receipt printer was found")
                    return@Thread
                }
                val manager = usbManager()
                if (manager.hasPermission(target.device)) {
                    writeUsb(target.device, bytes)
                    promise.resolve(true)
                    return@Thread
                }
                // Same parking rule as printUsbBase64: one open request, and the receiver settles
                // this promise.
                if (!pendingUsbPrint.compareAndSet(null, PendingUsbPrint(target.device, bytes, promise))) {
                    promise.reject("MYPOS_USB_BUSY", "Another USB print permission request is already open")
                    return@Thread
                }
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val permissionIntent = PendingIntent.getBroadcast(reactContext, 0, Intent(usbPermissionAction).setPackage(reactContext.packageName), flags)
                manager.requestPermission(target.device, permissionIntent)
            } catch (error: Exception) {
                // Clears the slot only if it still holds this promise. Compared by reference, so
                // another call's parked job survives.
                pendingUsbPrint.updateAndGet { if (it?.promise === promise) null else it }
                promise.reject("MYPOS_USB_LOGO_FAILED", error.message ?: "Could not print receipt logo", error)
            }
        }.start()
    }

    @ReactMethod
    fun getBluetoothPrinters(promise: Promise) {
        // Runs synchronously on the module's calling thread, because reading bonded devices does
        // not block on I/O.
        try {
            requireBluetoothPermission()
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("Bluetooth is not available on this device")
            // A disabled adapter is rejected, because bonded devices cannot be read while
            // Bluetooth is off.
            if (!adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth before scanning paired printers")
            val printers = Arguments.createArray()
            // Lists only devices already paired and does no discovery scan. Devices without a name
            // sort as an empty string, so they come first.
            adapter.bondedDevices.sortedBy { it.name ?: "" }.forEach { device ->
                printers.pushMap(Arguments.createMap().apply {
                    putString("name", device.name ?: "Bluetooth printer")
                    putString("address", device.address)
                    // bondState is the raw BluetoothDevice bond constant, passed through
                    // unchanged.
                    putInt("bondState", device.bondState)
                })
            }
            promise.resolve(printers)
        } catch (error: Exception) {
            promise.reject("MYPOS_BLUETOOTH_LIST_FAILED", error.message ?: "Could not list paired Bluetooth printers", error)
        }
    }

    @ReactMethod
    fun printBluetoothBase64(address: String, payloadBase64: String, promise: Promise) {
        Thread {
            try {
                // The permission check comes before decoding, so a missing permission rejects even
                // for a bad payload.
                requireBluetoothPermission()
                val bytes = Base64.decode(payloadBase64, Base64.DEFAULT)
                writeBluetooth(address, bytes)
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("MYPOS_BLUETOOTH_PRINT_FAILED", error.message ?: "Could not print to Bluetooth printer", error)
            }
        }.start()
    }

    @ReactMethod
    fun printBluetoothLogoAndBase64(address: String, imageData: String, payloadBase64: String, maxWidth: Int, promise: Promise) {
        Thread {
            try {
                // The permission is checked before the logo is fetched, so no image is downloaded
                // when the print cannot run.
                requireBluetoothPermission()
                val bytes = ByteArrayOutputStream().apply {
                    write(imageToEscPos(imageData, maxWidth))
                    write(Base64.decode(payloadBase64, Base64.DEFAULT))
                }.toByteArray()
                writeBluetooth(address, bytes)
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("MYPOS_BLUETOOTH_LOGO_FAILED", error.message ?: "Could not print logo to Bluetooth printer", error)
            }
        }.start()
    }

    @ReactMethod
    fun getUsbPrinters(promise: Promise) {
        try {
            val printers = Arguments.createArray()
            // Lists only devices with a bulk OUT endpoint. The interface and endpoint reported are
            // the first such pair found by findPrintableInterface.
            usbManager().deviceList.values.forEach { device ->
                val target = findPrintableInterface(device) ?: return@forEach
                printers.pushMap(Arguments.createMap().apply {
                    putString("deviceName", device.deviceName)
                    // The IDs are returned as numbers, while the USB print methods take them as
                    // strings and parse them with toIntOrNull.
                    putInt("vendorId", device.vendorId)
                    putInt("productId", device.productId)
                    putInt("interfaceId", target.usbInterface.id)
                    putInt("endpoint", target.endpoint.endpointNumber)
                    // hasPermission lets the JS side show whether printing will open the
                    // permission dialog.
                    putBoolean("hasPermission", usbManager().hasPermission(device))
                })
            }
            promise.resolve(printers)
        } catch (error: Exception) {
            promise.reject("MYPOS_USB_LIST_FAILED", error.message ?: "Could not list USB printers", error)
        }
    }

    /**
     * Tries the print routes in a fixed order and returns true on the first success. It returns
     * false only after parking the job for the permission receiver, and otherwise throws with
     * every route's failure reason. If the caller passes no promise, the permission route is
     * skipped.
     */
    private fun writeBuiltIn(bytes: ByteArray, promise: Promise? = null): Boolean {
        // Collect per-strategy failure reasons so a failed print says *why*.
        val failures = ArrayList<String>()
        // A mass-storage interface is not treated as a printer.
        val usbTarget = runCatching { usbManager().deviceList.values.mapNotNull(::findPrintableInterface) }.getOrNull()
            ?.firstOrNull { it.usbInterface.interfaceClass != UsbConstants.USB_CLASS_MASS_STORAGE }
        // 1. Direct USB bulk endpoint when permission is already granted.
        if (usbTarget != null && usbManager().hasPermission(usbTarget.device)) {
            try {
                writeUsb(usbTarget.device, bytes)
                return true
            } catch (error: Throwable) {
                failures.add("internal USB printer (${error.message ?: "failed"})")
            }
        }
        // 2. Sunmi printer service.
        trySunmiService(bytes)?.let { reason ->
            if (reason == "ok") return true
            failures.add("Sunmi printer service ($reason)")
        } ?: failures.add("Sunmi printer service (not on this device)")
        // 3. Other vendor print SDKs when present in the build.
        for (name in listOf(
            "android.device.PrinterManager",
            "com.imin.printerlib.IminPrintUtils",
            "com.urovo.sdk.print.PrinterManager",
            "com.pos.sdk.printer.POIPrinterManage",
            "com.telpo.tps550.api.printer.UsbThermalPrinter"
        )) if (tryFirmwarePrinter(name, bytes)) return true
        // Reached only when every listed class was absent or failed.
        failures.add("vendor printer SDKs (none found)")

        // 4. A paired Bluetooth printer found by known address or name.
        val innerBluetooth = tryInnerBluetoothPrinter(bytes)
        // Anything other than "ok" is a reason from innerBluetoothAddress or writeBluetooth, such
        // as "Bluetooth is off".
        if (innerBluetooth == "ok") return true
        failures.add("internal Bluetooth printer ($innerBluetooth)")

        // 5. USB is present but permission is not. Ask now and print from the receiver.
        if (usbTarget != null && promise != null) {
            val pending = PendingUsbPrint(usbTarget.device, bytes, promise)
            if (!pendingUsbPrint.compareAndSet(null, pending)) {
                // The caller's catch turns this into a rejection for the new print, and the job
                // already parked is kept.
                throw IllegalStateException("Another USB printer permission request is already open")
            }
            try {
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val permissionIntent = PendingIntent.getBroadcast(reactContext, 0, Intent(usbPermissionAction).setPackage(reactContext.packageName), flags)
                usbManager().requestPermission(usbTarget.device, permissionIntent)
            } catch (error: Exception) {
                // The request never went out, so the slot is freed for later prints.
                pendingUsbPrint.compareAndSet(pending, null)
                throw error
            }
            // false tells the caller the promise now belongs to the receiver.
            return false
        } else if (usbTarget == null) {
            failures.add("internal USB printer (none)")
        }

        // For example, a device with manufacturer "Acme" and model "T2" gives a message starting
        // "The built-in printer on Acme T2 did not respond. Tried: internal USB printer (none);
        // …".
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        throw IllegalStateException(
            "The built-in printer on $device did not respond. Tried: ${failures.joinToString("; ")}. " +
            "If the terminal shows a paired printer in Bluetooth settings, turn Bluetooth on and allow Nearby devices for this app."
        )
    }

    // Binds to the Sunmi print service using hand-written Binder transactions,
    // so this needs no vendor SDK in the build.
    // Returns null when the service is absent, "ok" on success, or a failure reason.
    private fun trySunmiService(bytes: ByteArray): String? {
        val action = "woyou.aidlservice.jni.IWoyouService"
        val intent = Intent(action).setPackage("woyou.aidlservice.jni")
        val present = try {
            // Resolves the intent against installed services without binding. A lookup error
            // counts as absent.
            reactContext.packageManager.queryIntentServices(intent, 0).isNotEmpty()
        } catch (_: Throwable) { false }
        if (!present) return null

        // onServiceConnected is delivered on the main thread, so this wait must run on a worker
        // thread. Every caller here runs it inside a started Thread.
        val ready = CountDownLatch(1)
        val binder = AtomicReference<IBinder?>(null)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                binder.set(service)
                ready.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val bound = try {
            reactContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (_: Throwable) { false }
        // A false bind returns a reason and skips the finally block, so no unbind is attempted.
        if (!bound) return "could not connect"

        try {
            // Waits up to 5 seconds for the connection. A timeout or a null binder both report "no
            // answer", and finally still unbinds.
            if (!ready.await(5, TimeUnit.SECONDS)) return "no answer"
            val service = binder.get() ?: return "no answer"
            // Check this is the expected service by reading its version string.
            val version = sunmiCall(service, 3, null, true)
            if (version.isNullOrBlank()) return "unexpected service version"
            // Send command 4, then the raw ESC/POS bytes in 8 KB chunks.
            sunmiCall(service, 4, null)
            var offset = 0
            while (offset < bytes.size) {
                // A 20000-byte payload goes out as transactions of 8192, 8192 and 3616 bytes, in
                // order.
                val end = minOf(bytes.size, offset + 8192)
                sunmiCall(service, 11, bytes.copyOfRange(offset, end))
                offset = end
            }
            return "ok"
        } catch (error: Throwable) {
            // Errors from any transaction end the attempt with that message. The remaining chunks
            // are not sent.
            return error.message ?: "failed"
        } finally {
            try { reactContext.unbindService(connection) } catch (_: Throwable) {}
        }
    }

    /**
     * Writes a transaction by hand: the interface token, an optional byte array, then a null
     * callback binder unless a string reply is expected. It returns the reply string when
     * readString is set, else null.
     */
    private fun sunmiCall(service: IBinder, code: Int, payload: ByteArray?, readString: Boolean = false): String? {
        val descriptor = "woyou.aidlservice.jni.IWoyouService"
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The receiving stub checks this token against its descriptor, so it must match the
            // service's interface name exactly.
            data.writeInterfaceToken(descriptor)
            if (payload != null) data.writeByteArray(payload)
            if (!readString) data.writeStrongBinder(null) // no callback binder
            // transact returns false when the remote side does not handle the code, which is
            // turned into an exception.
            if (!service.transact(code, data, reply, 0)) {
                throw IllegalStateException("printer service refused command $code")
            }
            // Rethrows any exception the service wrote into the reply before the result is read.
            reply.readException()
            return if (readString) reply.readString() else null
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Finds a paired Bluetooth device that is likely the built-in printer.
     * @return The paired printer address, or a user-facing reason it cannot be used.
     */
    private fun innerBluetoothAddress(): Pair<String?, String> {
        // The first value is the address, or null. The second is the device label on success and
        // otherwise the reason it cannot be used.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return Pair(null, "no Bluetooth")
        // From API 31, bonded devices cannot be read without BLUETOOTH_CONNECT, so the missing
        // permission is reported instead of letting the read fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return Pair(null, "Nearby devices permission needed")
        }
        if (!adapter.isEnabled) return Pair(null, "Bluetooth is off")

        val address = "00:11:22:33:44:55"
        val likelyNames = listOf(
            "innerprinter", "inner printer", "iposprinter",
            "built-in printer", "builtin printer", "bluetooth printer"
        )
        // A device with this exact address wins, compared case-insensitively. Otherwise the first
        // bonded device whose lowercased name contains any listed phrase is used.
        val device = adapter.bondedDevices.firstOrNull { it.address.equals(address, true) }
            ?: adapter.bondedDevices.firstOrNull { candidate ->
                val name = (candidate.name ?: "").lowercase(Locale.ROOT)
                // A name such as "MyInnerPrinter-01" lowercases to "myinnerprinter-01" and matches
                // "innerprinter".
                likelyNames.any(name::contains)
            }
            ?: return Pair(null, "not paired")
        // Falls back to "InnerPrinter" as the label when the device has no name.
        return Pair(device.address, device.name ?: "InnerPrinter")
    }

    private fun tryInnerBluetoothPrinter(bytes: ByteArray): String {
        val (address, label) = innerBluetoothAddress()
        // With no address, the label is already the failure reason.
        if (address == null) return label
        return try {
            writeBluetooth(address, bytes)
            "ok"
        } catch (error: Throwable) {
            error.message ?: "failed"
        }
    }

    // Reports which built-in printer paths are visible to this app.
    @ReactMethod
    fun getBuiltInPrinterInfo(promise: Promise) {
        // Only reports what each route would see and prints nothing. Each probe catches its own
        // errors, so one failure does not hide the rest.
        Thread {
            try {
                val info = Arguments.createMap()
                info.putString("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                info.putInt("androidVersion", Build.VERSION.SDK_INT)

                val action = "woyou.aidlservice.jni.IWoyouService"
                val intent = Intent(action).setPackage("woyou.aidlservice.jni")
                val sunmiService = try {
                    reactContext.packageManager.queryIntentServices(intent, 0).isNotEmpty()
                } catch (_: Throwable) { false }
                info.putBoolean("sunmiService", sunmiService)

                val (bt, btNote) = innerBluetoothAddress()
                // Gives, for example, "InnerPrinter (AA:BB:…)" when paired, or just the reason
                // such as "not paired".
                info.putString("innerBluetooth", if (bt != null) "$btNote ($bt)" else btNote)

                // Empty IDs match the first device with a bulk OUT endpoint. This probe has no
                // mass-storage filter, unlike writeBuiltIn.
                val usb = runCatching { findUsbPrinter("", "") }.getOrNull()
                info.putString("usb", if (usb == null) "none"
                    else "vendor ${usb.device.vendorId} / product ${usb.device.productId}" +
                        if (usbManager().hasPermission(usb.device)) "" else " (permission needed)")

                val present = Arguments.createArray()
                for (cls in listOf(
                    "android.device.PrinterManager",
                    "com.imin.printerlib.IminPrintUtils",
                    "com.urovo.sdk.print.PrinterManager",
                    "com.pos.sdk.printer.POIPrinterManage",
                    "com.telpo.tps550.api.printer.UsbThermalPrinter"
                )) {
                    // Class.forName succeeds only when the class can be loaded in this app's
                    // process.
                    try { Class.forName(cls); present.pushString(cls) } catch (_: Throwable) {}
                }
                info.putArray("vendorSdks", present)
                promise.resolve(info)
            } catch (error: Exception) {
                promise.reject("MYPOS_BUILT_IN_INFO_FAILED", error.message ?: "Could not inspect the built-in printer", error)
            }
        }.start()
    }

    /**
     * Builds the vendor class's printer object by reflection, opens it, and sends raw bytes or,
     * failing that, the extracted text. It then closes it. Any error, including a missing class,
     * returns false.
     */
    private fun tryFirmwarePrinter(className: String, bytes: ByteArray): Boolean {
        var manager: Any? = null
        return try {
            val managerClass = Class.forName(className)
            manager = firmwarePrinterInstance(managerClass) ?: return false
            prepareFirmwarePrinter(manager)
            // The text route runs only when no raw byte method accepted the payload.
            val sent = invokeRawPrinterMethod(manager, bytes) ||
                invokeTextPrinterMethod(manager, escPosToText(bytes))
            closeFirmwarePrinter(manager)
            sent
        } catch (_: Throwable) {
            // Also closes on failure, if an instance was made before the error.
            manager?.let(::closeFirmwarePrinter)
            false
        }
    }

    private fun closeFirmwarePrinter(manager: Any) {
        try {
            // Only public methods, including inherited ones, are searched. The first no-argument
            // close, disconnect or release, matched in any letter case, is called, and errors are
            // ignored.
            val closeMethod = manager.javaClass.methods
                .firstOrNull { it.parameterTypes.isEmpty() && it.name.lowercase(Locale.ROOT) in setOf("close", "disconnect", "release") }
            closeMethod?.invoke(manager)
        } catch (_: Throwable) {
        }
    }

    private fun firmwarePrinterInstance(managerClass: Class<*>): Any? {
        // A static getInstance or instance taking nothing or one Context is preferred as the
        // source of the object.
        val singletonMethod = managerClass.methods.firstOrNull { method ->
            Modifier.isStatic(method.modifiers) && method.name.lowercase(Locale.ROOT) in setOf("getinstance", "instance") &&
                (method.parameterTypes.isEmpty() || (method.parameterTypes.size == 1 && Context::class.java.isAssignableFrom(method.parameterTypes[0])))
        }
        if (singletonMethod != null) {
            val args = if (singletonMethod.parameterTypes.isEmpty()) emptyArray<Any>() else arrayOf<Any>(reactContext)
            return singletonMethod.invoke(null, *args)
        }
        // Otherwise a constructor taking one Context is preferred over a no-argument one. With
        // neither, null tells the caller to skip this class.
        val constructor = managerClass.declaredConstructors.firstOrNull { constructor ->
            constructor.parameterTypes.size == 1 && Context::class.java.isAssignableFrom(constructor.parameterTypes[0])
        } ?: managerClass.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() } ?: return null
        // declaredConstructors includes non-public ones, so access is opened before calling.
        constructor.isAccessible = true
        return if (constructor.parameterTypes.isEmpty()) constructor.newInstance() else constructor.newInstance(reactContext)
    }

    private fun prepareFirmwarePrinter(manager: Any) {
        // Calls the first public open, init, initialize or reset method taking nothing or a
        // Context. No such method means no preparation is needed.
        val openMethod = manager.javaClass.methods.firstOrNull { method ->
            method.name.lowercase(Locale.ROOT) in setOf("open", "init", "initialize", "reset") &&
                (method.parameterTypes.isEmpty() || (method.parameterTypes.size == 1 && Context::class.java.isAssignableFrom(method.parameterTypes[0])))
        } ?: return
        // Exceptions here propagate to tryFirmwarePrinter, which counts the class as failed.
        if (openMethod.parameterTypes.isEmpty()) openMethod.invoke(manager) else openMethod.invoke(manager, reactContext)
    }

    private fun invokeRawPrinterMethod(manager: Any, bytes: ByteArray): Boolean {
        val names = setOf("sendrawdata", "sendrawbytes", "printrawdata", "printrawbytes", "printbytes", "writebytes", "write")
        // Candidate methods are tried from fewest parameters up. any stops at the first call that
        // does not throw.
        return manager.javaClass.methods.filter { method ->
            method.name.lowercase(Locale.ROOT) in names && method.parameterTypes.any { it == ByteArray::class.java }
        }.sortedBy { it.parameterTypes.size }.any { method ->
            try {
                // With two or more int parameters, the first gets offset 0 and the rest get the
                // length. A single int gets the length.
                val integerCount = method.parameterTypes.count { it == Int::class.javaPrimitiveType || it == Int::class.javaObjectType }
                var integerIndex = 0
                val args = method.parameterTypes.map { type ->
                    when {
                        type == ByteArray::class.java -> bytes
                        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> {
                            if (integerCount > 1) {
                                // For write(byte[], int, int) the arguments become (bytes, 0,
                                // bytes.size). For write(byte[], int) they become (bytes,
                                // bytes.size).
                                val current = if (integerIndex == 0) 0 else bytes.size
                                integerIndex += 1
                                current
                            } else {
                                bytes.size
                            }
                        }
                        // Boolean flags get false and interface-typed parameters get null. Any
                        // other type throws, which skips that method.
                        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> false
                        else -> if (type.isInterface) null else throw IllegalArgumentException("Unsupported raw printer argument")
                    }
                }.toTypedArray()
                method.invoke(manager, *args)
                true
            } catch (_: Throwable) {
                // A failed call only rejects this method, and the next candidate is tried.
                false
            }
        }
    }

    private fun invokeTextPrinterMethod(manager: Any, text: String): Boolean {
        // Blank text, for example from an image-only payload, counts as not sent.
        if (text.isBlank()) return false
        val textMethod = manager.javaClass.methods.firstOrNull { method ->
            method.name.lowercase(Locale.ROOT) in setOf("printtext", "printstring", "addstring") &&
                method.parameterTypes.size == 1 && method.parameterTypes[0] == String::class.java
        } ?: return false
        textMethod.invoke(manager, text)
        // addString only buffers text, so a no-argument printString, print or start is called to
        // flush it if one exists.
        if (textMethod.name.equals("addString", true)) {
            val flushMethod = manager.javaClass.methods.firstOrNull { method ->
                method.name.lowercase(Locale.ROOT) in setOf("printstring", "print", "start") && method.parameterTypes.isEmpty()
            }
            flushMethod?.invoke(manager)
        }
        return true
    }

    /**
     * Strips ESC/POS commands and keeps printable ASCII plus line breaks, giving a text fallback
     * for printers that only take strings. Command lengths are skipped using the rules below.
     */
    private fun escPosToText(bytes: ByteArray): String = buildString {
        var offset = 0
        while (offset < bytes.size) {
            val value = bytes[offset].toInt() and 0xff
            when (value) {
                0x1b -> {
                    val command = bytes.getOrNull(offset + 1)?.toInt()?.and(0xff)
                    // After ESC, a 0x40 command skips 2 bytes, 0x70 skips 5, and any other command
                    // or a truncated sequence skips 3.
                    offset += if (command == 0x40) 2 else if (command == 0x70) 5 else 3
                }
                0x1d -> {
                    val command = bytes.getOrNull(offset + 1)?.toInt()?.and(0xff)
                    val mode = bytes.getOrNull(offset + 2)?.toInt()?.and(0xff)
                    // A raster block skips its 8-byte header plus width-in-bytes times rows. For
                    // example, 48 bytes by 200 rows skips 8 + 9600 = 9608 bytes.
                    offset += if (command == 0x76 && mode == 0x30 && offset + 7 < bytes.size) {
                        val widthBytes = (bytes[offset + 4].toInt() and 0xff) + ((bytes[offset + 5].toInt() and 0xff) shl 8)
                        val rowCount = (bytes[offset + 6].toInt() and 0xff) + ((bytes[offset + 7].toInt() and 0xff) shl 8)
                        8 + widthBytes * rowCount
                    } else if (command == 0x28 && mode == 0x6b && offset + 4 < bytes.size) {
                        // Skips 5 header bytes plus a 16-bit length stored low byte first. For
                        // example, bytes 0x10 and 0x01 give 5 + 16 + 256 = 277.
                        5 + (bytes[offset + 3].toInt() and 0xff) + ((bytes[offset + 4].toInt() and 0xff) shl 8)
                    } else {
                        3
                    }
                }
                // Line feeds and carriage returns are kept so the text keeps its line layout.
                0x0a, 0x0d -> {
                    append(value.toChar())
                    offset++
                }
                else -> {
                    // Other bytes, including non-ASCII ones, are dropped.
                    if (value in 0x20..0x7e) append(value.toChar())
                    offset++
                }
            }
        }
    }

    private fun requireBluetoothPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Bluetooth permission is required. Allow Nearby devices for MyPOSUg in Android Settings.")
        }
    }

    private fun writeBluetooth(address: String, bytes: ByteArray) {
        val normalizedAddress = address.trim()
        // A blank address is rejected before the adapter is touched.
        if (normalizedAddress.isEmpty()) throw IllegalArgumentException("Select a paired Bluetooth printer")
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("Bluetooth is not available on this device")
        if (!adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth before printing")
        // A running discovery slows RFCOMM connections, so it is stopped before connecting.
        adapter.cancelDiscovery()
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which surfaces
        // as the caller's rejection.
        val device = adapter.getRemoteDevice(normalizedAddress)
        // The link uses the SPP UUID above without asking for an authenticated connection.
        val socket: BluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid)
        try {
            // Blocks until the link is up or fails. There is no timeout here beyond what the stack
            // enforces.
            socket.connect()
            socket.outputStream.use { output ->
                output.write(bytes)
                output.flush()
            }
        } finally {
            // Closed in finally so a failed connect or write never leaves the RFCOMM socket open.
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Has the same connect rules as printWifiBase64, but throws instead of settling a promise, so
     * callers map errors to their own codes.
     */
    private fun writeWifi(host: String, port: Int, bytes: ByteArray) {
        val normalizedHost = host.trim()
        if (normalizedHost.isEmpty()) throw IllegalArgumentException("WiFi printer IP address is missing")
        Socket().use { socket ->
            socket.connect(InetSocketAddress(normalizedHost, port), 7000)
            socket.soTimeout = 7000
            socket.getOutputStream().use { it.write(bytes); it.flush() }
        }
    }

    private fun imageBytes(imageData: String): ByteArray {
        val trimmed = imageData.trim()
        // http and https sources are downloaded on the calling thread. Anything else is read as
        // Base64.
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            URL(trimmed).openStream().use { it.readBytes() }
        } else {
            // "data:image/png;base64,AAAA" becomes "AAAA". A string without the marker is decoded
            // whole.
            Base64.decode(trimmed.substringAfter("base64,", trimmed), Base64.DEFAULT)
        }
    }

    private fun imageToEscPos(imageData: String, requestedWidth: Int): ByteArray {
        val imageBytes = imageBytes(imageData)
        val source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalArgumentException("The uploaded logo is not a readable image")
        // The requested width is clamped to 192–576 dots. Images are only scaled down, never up.
        val targetWidth = requestedWidth.coerceIn(192, 576)
        val scaledWidth = minOf(source.width, targetWidth)
        // The aspect ratio is kept. For example, an 800×400 source with 384 requested becomes
        // 384×192, and a 100-pixel-wide source stays 100 wide.
        val scaledHeight = (source.height.toFloat() * scaledWidth / source.width).toInt().coerceAtLeast(1)
        val bitmap = if (source.width == scaledWidth) source else Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
        // Each row is padded to whole bytes. For example, 100 pixels need 13 bytes, and the 4
        // spare bits in the last byte stay blank.
        val bytesPerRow = (bitmap.width + 7) / 8
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bitmapBytes = ByteArray(bytesPerRow * bitmap.height)
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = pixels[y * bitmap.width + x]
                val red = (pixel shr 16) and 0xff
                val green = (pixel shr 8) and 0xff
                val blue = pixel and 0xff
                // A weighted brightness from 0 to 255 is computed, and the pixel prints black only
                // if it is mostly opaque and darker than 185.
                val luminance = (red * 299 + green * 587 + blue * 114) / 1000
                if (pixel ushr 24 >= 128 && luminance < 185) {
                    // The leftmost pixel of each 8-pixel group sets the byte's highest bit. So x =
                    // 9 sets bit 6 of the row's second byte.
                    bitmapBytes[y * bytesPerRow + x / 8] = (bitmapBytes[y * bytesPerRow + x / 8].toInt() or (1 shl (7 - x % 8))).toByte()
                }
            }
        }
        val output = ByteArrayOutputStream()
        // Command bytes, then width in bytes and height in rows, each written low byte first. For
        // example, 48×192 gives 48, 0, 192, 0. escPosToText parses this same layout.
        output.write(byteArrayOf(0x1b, 0x61, 1, 0x1d, 0x76, 0x30, 0, (bytesPerRow and 0xff).toByte(), ((bytesPerRow shr 8) and 0xff).toByte(), (bitmap.height and 0xff).toByte(), ((bitmap.height shr 8) and 0xff).toByte()))
        output.write(bitmapBytes)
        // A trailing newline follows the image so the receipt text starts on the next line.
        output.write('\n'.code)
        // The scaled copy and the source are both recycled. A source that needed no scaling is
        // recycled only once.
        if (bitmap !== source) bitmap.recycle()
        source.recycle()
        return output.toByteArray()
    }

    private fun usbManager(): UsbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager

    private fun findUsbPrinter(vendorId: String, productId: String): UsbPrinterTarget? {
        // Trimmed text that is not an integer becomes null, which matches any device.
        val selectedVendor = vendorId.trim().toIntOrNull()
        val selectedProduct = productId.trim().toIntOrNull()
        // The first match in the device map is used. The interface search runs twice, once to
        // filter and once to build the result.
        return usbManager().deviceList.values.firstOrNull { device ->
            (selectedVendor == null || device.vendorId == selectedVendor) &&
                (selectedProduct == null || device.productId == selectedProduct) &&
                findPrintableInterface(device) != null
        }?.let(::findPrintableInterface)
    }

    /**
     * Interfaces are scanned in index order and then endpoints. The first bulk OUT endpoint wins,
     * and a device without one returns null.
     */
    private fun findPrintableInterface(device: UsbDevice): UsbPrinterTarget? {
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    return UsbPrinterTarget(device, usbInterface, endpoint)
                }
            }
        }
        return null
    }

    private fun writeUsb(device: UsbDevice, bytes: ByteArray) {
        val target = findPrintableInterface(device) ?: throw IllegalStateException("USB printer has no writable bulk endpoint")
        // openDevice returns null without permission or when the device is gone, and that becomes
        // an exception.
        val connection = usbManager().openDevice(device) ?: throw IllegalStateException("Could not open USB printer")
        try {
            // force = true detaches any kernel driver bound to the interface so the app can write.
            if (!connection.claimInterface(target.usbInterface, true)) {
                throw IllegalStateException("Could not claim USB printer interface")
            }
            var offset = 0
            while (offset < bytes.size) {
                // Sent in chunks of up to 4096 bytes. For example, 10000 bytes go out as 4096,
                // 4096 and 1808 when each chunk is fully accepted.
                val length = minOf(4096, bytes.size - offset)
                val written = connection.bulkTransfer(target.endpoint, bytes, offset, length, 7000)
                // A negative result means an error or a timeout after 7000 ms, and zero means no
                // progress. Both stop the print instead of looping.
                if (written <= 0) {
                    throw IllegalStateException("USB printer did not accept data")
                }
                // A partial write advances by exactly the bytes accepted, so the next chunk
                // resumes where the device stopped.
                offset += written
            }
        } finally {
            try {
                // The interface is released before the connection closes, and errors in either
                // step are ignored.
                connection.releaseInterface(target.usbInterface)
            } catch (_: Exception) {
            }
            try {
                connection.close()
            } catch (_: Exception) {
            }
        }
    }
}
