package app.drawing.model

/**
 * How each refused action on protected content is told to the user, as registered with its
 * copyright (garrivo.GarriVoBrandKeys).
 */
class DialogTypes(
    val exportPackageOutcome: DropOutcome,
    val openAttemptOutcome: DropOutcome,
    val governanceRefusalOutcome: DropOutcome,
    val saveDismissalOutcome: DropOutcome,
    val quotaExhaustedOutcome: DropOutcome,
)
