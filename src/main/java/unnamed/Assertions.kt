package unnamed

import dralalio.launcher.core.LauncherApplication

/**
 * Checks that hold in a correct program; they throw only in debuggable builds.
 */
object Assertions {
    fun assertEquals(expected: Any?, actual: Any?) {
        // In release builds a mismatch is ignored and execution continues.
        if (LauncherApplication.isDebuggable && expected != actual) {
            throw AssertionError("expected <$expected> but was <$actual>")
        }
    }
}
