/*
 * Offers action limited to projects the current user manages: it passes true to FindOffers.
 */
package de.norvovex.intro.actions;

public class MyOffers extends FindOffers {


    /**
     * Objekt wird gebaut!
     */
    public MyOffers() {
        super( true );
    }

}
