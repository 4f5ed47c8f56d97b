/*
 * Reacts to the welcome layout's next action by asking the owning pager adapter's listener to move
 * to the login-chooser page, and does nothing when no listener is set.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui;

public final class WelcomeLoginChooserListener implements BelvirixEduWelcomeLayout.WelcomeActionListener {
    public final EduPagerAdapter owner;

    public WelcomeLoginChooserListener(EduPagerAdapter eduPagerAdapter) {
        this.owner = eduPagerAdapter;
    }

    @Override // com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWelcomeLayout.WelcomeActionListener
    public final void onNext() {
        EduPagerListener eduPagerListener = this.owner.getListener();
        if (eduPagerListener != null) {
            // The page's getValue result is the argument that navigateTo receives.
            eduPagerListener.navigateTo(EduPage.LOGINCHOOSER.getValue());
        }
    }
}
