package syncconflict

/** Describes a sync conflict shown to the user; the decision popups only pass it along. */
class ConflictInfo
