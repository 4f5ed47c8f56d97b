/*
 * Holds the state of a suspended fetchDownloadUrl call on the provider. The coroutine runtime
 * calls invokeSuspend on resumption, which stores the resumed value and re-enters fetchDownloadUrl
 * with this object.
 */
package app.download2;

import android.content.Context;

import app.draroria.ResultCallback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.premium.PremiumContentProvider", f = "PremiumContentProvider.kt", l = {128}, m = "getPremiumAccessToken")
public final class PremiumAccessTokenContinuation extends ContinuationImpl {
    // Context, request and label persist here between the first call and its resumption.
    public Context context;
    public ResultCallback request;
    public Object result;
    public int label;
    public final DownloadUrlFetcher provider;

    public PremiumAccessTokenContinuation(DownloadUrlFetcher provider, Continuation<? super PremiumAccessTokenContinuation> continuation) {
        super((Continuation) continuation);
        this.provider = provider;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object resumeResult) {
        this.result = resumeResult;
        // Setting the sign bit marks this call as a resumption, so fetchDownloadUrl continues
        // from this object's saved label and fields.
        this.label |= Integer.MIN_VALUE;
        // The null arguments are not read on this path; the call relies on this object to supply
        // its saved state.
        return this.provider.fetchDownloadUrl(null, null, null, this);
    }
}
