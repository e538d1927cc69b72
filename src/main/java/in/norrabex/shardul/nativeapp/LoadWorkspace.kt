/*
 * Builds the launch description for the requested mode, reserves and prepares a web session lease
 * for it, then sets the activity's workspace state to Ready or Error. Checks against
 * loadGeneration make a run from a superseded load stop without touching state, and a stale run
 * that gets past prepare releases its lease first.
 */
package `in`.norrabex.shardul.nativeapp

internal suspend fun StaffWorkspaceActivity.loadWorkspaceFor(
    requestedMode: StaffWorkspaceMode,
    generation: Long
) {
    try {
        val launch = when (requestedMode) {
            // Parent handoff needs a launch from the parent repository; a null result throws, and
            // the general catch below shows this message as the error.
            StaffWorkspaceMode.PARENT_HANDOFF ->
                ParentRepository.get(applicationContext)
                    .staffWorkspaceLaunch() ?: error("આ જવાબદારી માટે હાલ પરવાનગી ઉપલબ્ધ નથી.")

            StaffWorkspaceMode.CREDENTIAL_LOGIN ->
                StaffWorkspaceLaunch(
                    mode = requestedMode,
                    url = StaffWorkspacePolicy.managementLoginUrl(),
                    title = "શાળા ટીમ પ્રવેશ",
                    subtitle = "દીદી · ગુરુજી · સ્ટાફ · એડમિન"
                )
        }
        // A newer load has started; drop this result.
        if (generation != loadGeneration) return
        val sessionLease = StaffWebSessionCoordinator.reserve(owner, requestedMode)
        lease = sessionLease
        val handoffAccepted = StaffWebSessionCoordinator.prepare(
            sessionLease,
            launch.sessionCookie
        )
        // A rejected handoff throws here, so the catch releases the just-stored lease and shows
        // this message.
        check(handoffAccepted) { "સુરક્ષિત કાર્યસ્થળ શરૂ થઈ શક્યું નથી." }
        if (generation != loadGeneration) {
            StaffWebSessionCoordinator.release(sessionLease)
            return
        }
        workspaceState = WorkspaceState.Ready(launch)
    } catch (_: AccessExpired) {
        if (generation != loadGeneration) return
        lease?.let(StaffWebSessionCoordinator::release)
        lease = null
        workspaceState = WorkspaceState.Error(
            "તમારો પ્રવેશ સમાપ્ત થયો છે. પાછા જઈ ફરી પ્રવેશ કરો."
        )
    } catch (error: Exception) {
        if (generation != loadGeneration) return
        lease?.let(StaffWebSessionCoordinator::release)
        lease = null
        workspaceState = WorkspaceState.Error(
            error.message
                ?: "કાર્યસ્થળ ખૂલી શક્યું નથી. ઇન્ટરનેટ તપાસીને ફરી પ્રયત્ન કરો."
        )
    }
}
