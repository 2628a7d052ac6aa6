package com.allenex.nativebridge.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example host on the script named by `-Dscript=FILE` (see the README). Its name is
 * no test's, so the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleScript {
    @Test
    fun run() {
        val script = System.getProperty("script") ?: error("name a script: -Dscript=FILE")
        ExampleHost().run(File(script).readLines())
    }
}
