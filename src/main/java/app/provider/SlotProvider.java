/*
 * Hands out a Slot by index, the first one, or a default one.
 */
package app.provider;

public interface SlotProvider {
    public Slot obtainAt(int index);
    public Slot obtainFirst();
    public Slot obtainDefault();
}
