/*
 * Names an encoding by a non-null string. Two Encodings are equal exactly when their names are
 * equal, and toString quotes the name.
 */
package app.transport;

import androidx.annotation.NonNull;

public final class Encoding {

  public final String name;

  public Encoding(@NonNull String name) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    final String otherName = ((Encoding) o).name;
    return this.name.equals(otherName);
  }

  @Override
  public int hashCode() {
    // Example: the name "a" hashes to 97, giving 1000003 ^ 97 = 999970.
    return 1000003 ^ name.hashCode();
  }

  @NonNull
  @Override
  public String toString() {
    return "Encoding{name=\"" + name + "\"}";
  }
}
