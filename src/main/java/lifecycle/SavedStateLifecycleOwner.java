/*
 * A LifecycleOwner that also supplies a SavedStateRegistry through getSavedStateRegistry.
 */
package lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

import org.jetbrains.annotations.NotNull;

public interface SavedStateLifecycleOwner extends LifecycleOwner {

    @NotNull
    SavedStateRegistry getSavedStateRegistry();

}
