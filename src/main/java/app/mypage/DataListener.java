/*
 * Receives a non-null DDayItem through setListener.
 */
package app.mypage;

import org.jetbrains.annotations.NotNull;

public interface DataListener {
    void setListener(@NotNull DDayItem item);
}
