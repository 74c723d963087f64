/*
 * Holds a tag string, "CrashReportManager" unless one is given, which tagOf returns for any
 * instance.
 */
package helpers

/**
 * Owns the crash reports that CrashReportRequest sends; its tag names them in the log.
 */
class CrashReportManager(val tag: String = "CrashReportManager") {
    companion object {
        fun tagOf(manager: CrashReportManager): String = manager.tag
    }
}
