/*
 * Launches an animated pager scroll to one page before whatever page is current when the coroutine
 * runs.
 */
package `in`.norrabex.shardul.nativeapp

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.scrollToPreviousPage(pager: PagerState) { launch { pager.animateScrollToPage(pager.currentPage - 1) } }
