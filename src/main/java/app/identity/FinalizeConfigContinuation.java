/*
 * Keeps the suspended state of the finalizeEnvironmentalConfig call named in its annotation: the
 * value delivered on resumption, the label word and two saved locals. When it is resumed,
 * invokeSuspend records that value, sets the flag bit in label and calls owner.f, passing this
 * object as the last argument.
 */
package app.identity;

import app.identity.a_2;

import fl.e_2;

import n6.k_2;

import org.jetbrains.annotations.NotNull;

@e_2(
        c = "aws.sdk.kotlin.services.cognitoidentity.CognitoIdentityClient$Companion",
        f = "CognitoIdentityClient.kt",
        l = {124, 125},
        m = "finalizeEnvironmentalConfig"
)
public final class FinalizeConfigContinuation extends fl.c_2 {
    public Object result;
    public int label;
    public final a_2.b_2 owner;
    public k_2 client;

    public n6.a_2 config;

    public FinalizeConfigContinuation(a_2.b_2 owner, dl.a_2<? super FinalizeConfigContinuation> continuation) {
        super((dl.a_2) continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object $result) {
        this.result = $result;
        // Flags the continuation as resumed before re-entering the suspending call.
        this.label |= 0x80000000;
        return owner.f(null,  null, this);
    }
}
