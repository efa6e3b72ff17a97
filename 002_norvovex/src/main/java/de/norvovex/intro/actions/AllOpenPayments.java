/*
 * Payments action without the project-manager filter: it passes false to FindPayments.
 */
package de.norvovex.intro.actions;

public class AllOpenPayments extends FindPayments {


    /**
     * Objekt wird gebaut!
     */
    public AllOpenPayments() {
        super( false );
    }

}
