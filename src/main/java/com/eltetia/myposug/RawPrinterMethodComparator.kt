/*
 * Sorts reflected methods by parameter count, fewest first; any argument that is not a Method
 * fails the cast.
 */
package com.eltetia.myposug

import java.lang.reflect.Method

class RawPrinterMethodComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as Method).parameterTypes.size, (b as Method).parameterTypes.size)
}
