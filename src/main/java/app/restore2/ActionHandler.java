/*
 * Single-method contract: handle takes two strings and extract data, and reports through a
 * progress-message callback, a success callback and an error-message callback.
 */
package app.restore2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface ActionHandler {
    void handle(@NotNull String str, @NotNull String str2,
                @NotNull PremiumManager.PremiumExtractData premiumExtractData,
                @NotNull Function1<String, Unit> progresscallback,
                @NotNull Function0<Unit> successcallback,
                @NotNull Function1<String, Unit> errorcallback);
}
