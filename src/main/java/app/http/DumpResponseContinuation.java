/*
 * Holds the suspended state of the dumpResponse coroutine: the response, a buffer and a saved
 * response survive across suspension. On resume, invokeSuspend stores the result and re-enters the
 * suspend function, passing itself as the continuation.
 */
package app.http;

import sdk.io.SdkBuffer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "aws.smithy.kotlin.runtime.http.response.HttpResponseKt", f = "HttpResponse.kt", l = 109, m = "dumpResponse")
public final class DumpResponseContinuation extends ContinuationImpl {
    public HttpResponse response;
    public SdkBuffer buffer;
    public HttpResponse savedResponse;
    public Object result;
    public int state;

    protected DumpResponseContinuation() {
        super(null);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        this.result = obj;
        // Setting the sign bit marks this continuation as resumed, so the re-entered function
        // restores its saved state instead of starting a new call.
        this.state = (this.state | Integer.MIN_VALUE);
        return EmailLoginCoroutine.dumpResponse(null, false, this);
    }
}
