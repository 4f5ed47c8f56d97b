/*
 * Stores option values in a HashCachingMap and uses that map as its identity: equals and hashCode
 * delegate to it. updateDigest feeds each entry to the digest through that key's own updater, in
 * the map's index order.
 */
package imagecache;

import androidx.annotation.NonNull;

import collections.HashCachingMap;

import java.security.MessageDigest;

/**
 * Holds a set of options and their values; also serves as a cache key.
 */
public final class LoadOptions implements CacheKey {

  public final HashCachingMap<Option<?>, Object> values = new HashCachingMap<>();

  @Override
  public void updateDigest(@NonNull MessageDigest messageDigest) {
    for (int i = 0; i < values.size; i++) {
      Option<?> key = values.keyAt(i);
      Object value = values.valueAt(i);
      Option.CacheKeyUpdater updater = key.cacheKeyUpdater;
      // keyBytes is encoded from keyString on the first digest and kept on the Option, so later
      // digests reuse it.
      if (key.keyBytes == null) {
        key.keyBytes = key.keyString.getBytes(CacheKey.charset);
      }
      updater.update(key.keyBytes, value, messageDigest);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T getOption(@NonNull Option<T> option) {
    // containsKey is checked first so that an option explicitly stored as null returns null rather
    // than its defaultValue.
    return values.containsKey(option) ? (T) values.getOrDefault(option, null) : option.defaultValue;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof LoadOptions) {
      LoadOptions other = (LoadOptions) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
