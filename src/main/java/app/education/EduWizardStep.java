package app.education;

import org.jetbrains.annotations.NotNull;

public enum EduWizardStep {
    WELCOME(0),
    CONNECT_CP(1);


    private static final gl.a_2 entries = gl.b_2.a(values());

    // the step number is passed in but not stored
    EduWizardStep(int value) {
    }

    @NotNull
    public static gl.a_2<EduWizardStep> getEntries() {
        return entries;
    }
}
