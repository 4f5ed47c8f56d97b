/*
 * Holds the suspended state of a brand-key fetch on GarriVoBrandKeys. The context and callback
 * fields keep values across suspension, label records the resume point, and resumeResult keeps the
 * value passed on resumption. invokeSuspend stores that value, flags label, and calls
 * fetchBrandKey again with null arguments and itself, so fetchBrandKey must read its state from
 * this object.
 */
package garrivo;

import android.content.Context;

import app.draroria.ResultCallback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.derivedproduct.garriVo.GarriVoClient", f = "GarriVoClient.kt", l = 238, m = "getGarriVoBrandKey")
public final class GetBrandKeyContinuation extends ContinuationImpl {

    public Context context;
    public ResultCallback callback;
    public int label;
    public Object resumeResult;
    public final GarriVoBrandKeys client;

    public GetBrandKeyContinuation(GarriVoBrandKeys garriVoBrandKeys, Continuation<? super GetBrandKeyContinuation> continuation) {
        super((Continuation) continuation);
        this.client = garriVoBrandKeys;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        this.resumeResult = obj;
        // the sign bit marks this continuation as being resumed
        this.label |= Integer.MIN_VALUE;
        return client.fetchBrandKey(null, null, null, null, this);
    }
}
