/*
 * Contract for something that can be dismissed and can report whether dismissal is allowed right
 * now.
 */
package app.popup2;

public interface Dismissable {
    void dismiss();

    boolean canDismiss();
}
