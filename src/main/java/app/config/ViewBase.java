/*
 * Declares a final subtype of PageNode that adds no members of its own.
 */
package app.config;

public final class ViewBase extends PageNode {
}
