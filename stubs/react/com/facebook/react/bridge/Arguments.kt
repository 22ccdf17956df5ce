// Stand-in for React Native's Arguments and its writable array and map: plain lists and maps
// that the host hands back to JavaScript as they are.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createArray(): WritableArray = WritableArray()

    @JvmStatic
    fun createMap(): WritableMap = WritableMap()
}

class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushString(value: String?) {
        values.add(value)
    }

    fun pushMap(map: WritableMap?) {
        values.add(map?.toHashMap())
    }

    fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}

class WritableMap {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun putArray(key: String, value: WritableArray?) {
        values[key] = value?.toArrayList()
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
