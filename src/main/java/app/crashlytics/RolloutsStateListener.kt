package app.crashlytics

import app.crashlytics.metadata.RolloutAssignmentFactory
import app.crashlytics.metadata.UserMetadata
import app.crashlytics.rollouts.RolloutsState
import app.crashlytics.rollouts.RolloutsStateSubscriber

/**
 * A [RolloutsStateSubscriber] that logs rollouts state updates to the user metadata. This class
 * listens for changes in the rollouts state and updates the user metadata accordingly.
 *
 * @property userMetadata The metadata of the user for whom the rollouts state is being tracked.
 */
public class RolloutsStateListener(
    private val userMetadata: UserMetadata,
) : RolloutsStateSubscriber {

    override fun onRolloutsStateChanged(rolloutsState: RolloutsState) {
        // Maps each assignment into the metadata form, keeping the order of the assignments.
        val assignments = rolloutsState.rolloutAssignments.map { assignment ->
            RolloutAssignmentFactory.create(
                assignment.rolloutId(),
                assignment.parameterKey(),
                assignment.parameterValue(),
                assignment.variantId(),
                assignment.templateVersion(),
            )
        }
        // The full mapped list is passed on every change, including when it is empty.
        userMetadata.updateRolloutsState(assignments)
        CrashlyticsLogger.getLogger().log("Updated Crashlytics Rollout State")
    }
}
