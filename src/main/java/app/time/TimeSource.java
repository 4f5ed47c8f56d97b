/*
 * Single-method contract for reading the current time as a long.
 */
package app.time;

public interface TimeSource {
    long getTime();
}
