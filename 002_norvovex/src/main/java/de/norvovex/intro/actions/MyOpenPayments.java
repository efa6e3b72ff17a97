/*
 * Payments action limited to projects the current user manages: it passes true to FindPayments.
 */
package de.norvovex.intro.actions;

public class MyOpenPayments extends FindPayments {
    /**
     * Objekt wird gebaut!
     */
    public MyOpenPayments() {
        super( true );
    }

}
