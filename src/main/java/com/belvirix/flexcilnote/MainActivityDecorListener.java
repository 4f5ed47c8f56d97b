package com.belvirix.flexcilnote;

import app.mainui.MainActivityTaskRunnable;

/**
 * Defers work to the next pass of the decor view's message queue rather than running it now.
 */
public final class MainActivityDecorListener implements MainActivity.DecorActionCallback {
    public final MainActivity activity;

    @Override // com.belvirix.flexcilnote.MainActivity.DecorActionCallback
    public final void postDecorAction() {
        MainActivity mainActivity = this.activity;
        // Posting waits until the window's decor view has been attached and laid out.
        mainActivity.getWindow().getDecorView().post(new MainActivityTaskRunnable(mainActivity, 3));
    }

    @Override // com.belvirix.flexcilnote.MainActivity.DecorActionCallback
    public final void postDecorActionAlt() {
        MainActivity mainActivity = this.activity;
        // A restore ended: its overlay goes, the library shows what came back, and the user is told.
        mainActivity.getWindow().getDecorView().post(() -> MainActivity.Companion.startRestore(mainActivity));
    }

    public MainActivityDecorListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
