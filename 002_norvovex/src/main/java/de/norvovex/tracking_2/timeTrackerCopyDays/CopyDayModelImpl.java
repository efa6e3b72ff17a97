/*
 * A concrete model whose save() does nothing and always reports success.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

public class CopyDayModelImpl extends CopyDayAbstractModel {

    @Override
    public boolean save() {
        return true;
    }

}
