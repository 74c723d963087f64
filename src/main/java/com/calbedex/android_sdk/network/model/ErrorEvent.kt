/*
 * A mutable holder for one error's fields, each starting as an empty string.
 */
package com.calbedex.android_sdk.network.model

/**
 * An error the viewer reports.
 */
class ErrorEvent {
    var type: String = ""
    var message: String = ""
    var stackTrace: String = ""
    var accountId: String = ""
    var url: String = ""
}
