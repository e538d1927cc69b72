/*
 * Passed as mode to each allowedRequest check; configureSecureWebView defaults to PARENT_HANDOFF.
 */
package `in`.norrabex.shardul.nativeapp

enum class StaffWorkspaceMode {
    PARENT_HANDOFF,

    CREDENTIAL_LOGIN
}
