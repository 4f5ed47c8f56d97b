package app.education;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum EduWizardStep {
    WELCOME(0),
    CONNECT_CP(1);


    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // the step number is passed in but not stored
    EduWizardStep(int value) {
    }

    @NotNull
    public static EnumEntries<EduWizardStep> getEntries() {
        return entries;
    }
}
