/*
 * Declares an empty class with no members, constructors or behavior.
 */
package com.eltetia.myposug

class MyPosPrinterModuleExternalSyntheticBackportWithForwarding0
