/*
 * Offers action without the project-manager filter: it passes false to FindOffers.
 */
package de.norvovex.intro.actions;

public class AllOffers extends FindOffers {

    /**
     * Objekt wird gebaut!
     */
    public AllOffers() {
        super( false );
    }

}
