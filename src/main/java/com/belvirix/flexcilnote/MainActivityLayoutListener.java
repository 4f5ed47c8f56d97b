/*
 * Implements the activity's decor-action callback by posting work to the window's decor view, so
 * each task runs later from the main thread's message queue instead of inside the caller.
 */
package com.belvirix.flexcilnote;

import app.mainui.ActionRunnable;
import app.mainui.StartupIntentTask;

public final class MainActivityLayoutListener implements MainActivity.DecorActionCallback {
    public final MainActivity activity;

    @Override // com.belvirix.flexcilnote.MainActivity.DecorActionCallback
    public final void postDecorAction() {
        MainActivity mainActivity = this.activity;
        // The activity captured at construction is read at call time and handed to the posted
        // task.
        mainActivity.getWindow().getDecorView().post(new StartupIntentTask(mainActivity, 6));
    }

    @Override // com.belvirix.flexcilnote.MainActivity.DecorActionCallback
    public final void postDecorActionAlt() {
        MainActivity mainActivity = this.activity;
        mainActivity.getWindow().getDecorView().post(new ActionRunnable(mainActivity, 2));
    }

    public MainActivityLayoutListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
