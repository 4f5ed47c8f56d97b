/*
 * Three validity states whose string values equal their constant names, returned by getValue. The
 * entries list is built once from values() in the static block, and no reverse lookup exists.
 */
package app.drawing.model;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ValidityState {
	valid("valid"), invalid("invalid"), removed("removed");

	private final String value;
	private static final EnumEntries $ENTRIES;

	private ValidityState(String value) {
		this.value = value;
	}

	@NotNull
	public final String getValue() {
		return this.value;
	}

	@NotNull
	public static EnumEntries<ValidityState> getEntries() {
		return ValidityState.$ENTRIES;
	}

	static {
		$ENTRIES = EnumEntriesKt.enumEntries(values());
	}
}
