package app.restore2;

import elvetia.ErrorCallback;
import elvetia.ProgressCallback;
import elvetia.ResultCallback;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

/**
 * Callback-style handler taking two strings, extract data and result, progress and error
 * callbacks.
 */
public interface ActionHandler {
    Unit handle(@NotNull String str, @NotNull String str2,
                @NotNull PremiumManager.PremiumExtractData premiumExtractData,
                @NotNull ResultCallback successcallback,
                @NotNull ProgressCallback progresscallback,
                @NotNull ErrorCallback errorcallback);
}
