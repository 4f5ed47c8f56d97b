/*
 * Keeps transcoder entries, each pairing a source class and a target class with the transcoder
 * between them. It answers which target classes a given resource class can reach for a requested
 * type.
 */
package app.bitmap.transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class TranscoderRegistry {

    /**
     * Raw list that the lookup treats as holding only TranscoderEntry objects.
     */
    @NonNull
    public final ArrayList transcoders = new ArrayList();

    public static final class TranscoderEntry<Z, R> {
        @NonNull
        public final Class<Z> dataClass;
        @NonNull
        public final ResourceTranscoder<Z, R> transcoder;
        @NonNull
        public final Class<R> transcodedClass;

        public TranscoderEntry(@NonNull Class<Z> dataClass, @NonNull Class<R> transcodedClass, @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.dataClass = dataClass;
            this.transcodedClass = transcodedClass;
            this.transcoder = transcoder;
        }
    }

    /**
     * Runs synchronized on the registry and builds a new list on each call, so callers can keep or
     * change the result.
     */
    @NonNull
    public final synchronized ArrayList getTranscodeClasses(@NonNull Class resourceClass, @NonNull Class transcodeClass) {
        ArrayList resourceClasses;
        resourceClasses = new ArrayList();
        // A resource already of the requested type gives just that type, and the entries are not
        // consulted. For example, asking BitmapDrawable for Drawable returns [Drawable].
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            resourceClasses.add(transcodeClass);
        } else {
            for (TranscoderEntry transcoder : (ArrayList<TranscoderEntry>) transcoders) {
                // An entry matches when it accepts the resource class and produces a subtype of
                // the requested class. Each target class is added once, in registration order.
                if (transcoder.dataClass.isAssignableFrom(resourceClass) && transcodeClass.isAssignableFrom(transcoder.transcodedClass) && !resourceClasses.contains(transcoder.transcodedClass)) {
                    resourceClasses.add(transcoder.transcodedClass);
                }
            }
        }
        return resourceClasses;
    }
}
