/*
 * Writes each coordinator it receives into a shared Ref, replacing any earlier one, so later
 * readers see the latest.
 */
package tools.amply.sdk.core

import kotlin.jvm.internal.Ref

internal class CoordinatorCapture(private val coordinatorRef: Ref.ObjectRef<ResolutionCoordinator?>) :
    (ResolutionCoordinator) -> Unit {

    override fun invoke(coordinator: ResolutionCoordinator) {
        coordinatorRef.element = coordinator
    }
}
