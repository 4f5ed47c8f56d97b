/*
 * Keeps the suspended state of StsClient.Companion.finalizeEnvironmentalConfig between
 * resumptions. The config and stsClient fields hold values across suspension points, label records
 * where to resume, and resumeResult stores the value delivered on resumption. invokeSuspend saves
 * that value, flags label, and re-enters finalizeEnvironmentalConfig with null arguments and this
 * object, so that method must recover its arguments from here.
 */
package sts;

import awsconfig.ConfigSource;
import awsconfig.ConfigValue;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "aws.sdk.kotlin.runtime.auth.credentials.internal.sts.StsClient$Companion", f = "StsClient.kt", l = {76, 77}, m = "finalizeEnvironmentalConfig")
public final class FinalizeEnvironmentalConfigContinuation extends ContinuationImpl {

    public ConfigSource config;
    public ConfigValue stsClient;
    public int label;
    public Object resumeResult;
    public final StsClient.Companion companion;

    public FinalizeEnvironmentalConfigContinuation(
            StsClient.Companion companion,
            Continuation<? super FinalizeEnvironmentalConfigContinuation> continuation) {
        super((Continuation) continuation);
        this.companion = companion;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        this.resumeResult = obj;
        // the sign bit marks this continuation as being resumed
        this.label |= Integer.MIN_VALUE;
        return companion.finalizeEnvironmentalConfig(null, null, this);
    }
}
