/*
 * Cache keys write their identity into a MessageDigest, share the UTF-8 charset, and redefine
 * equals and hashCode.
 */
package imagecache;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface CacheKey {
  Charset charset = Charset.forName("UTF-8");
  void updateDigest(@NonNull MessageDigest messageDigest);

  @Override
  boolean equals(Object o);

  @Override
  int hashCode();
}
