package `in`.norrabex.shardul.nativeapp

/** Records which owner reserved the staff WebView, at which generation and in what mode. */
data class StaffWebLease(
    val owner: String,
    val generation: Long,
    val mode: StaffWorkspaceMode,
)
