/*
 * Supplies absence entries for the consolidated overview by building on WorkingTimePlugin. It
 * provides the plugin name, an entry factory that wraps each document as a WorkingTime, and a set
 * of working time types that it hands to the base class as excluded.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.WorkingTime;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class AbsencesPlugin extends WorkingTimePlugin {

    /**
     * Filled once in the constructor and returned as the same instance on every
     * getExcludedPresences call.
     */
    private Collection<WorkingTimeType> excludedPresences = new HashSet<WorkingTimeType>();


    public AbsencesPlugin(Application application, PMEntityRealm entityRealm) {
        super(application, entityRealm);

        excludedPresences.add(WorkingTimeType.HOLIDAY);
        excludedPresences.add(WorkingTimeType.APPLIED_FOR_HOLIDAY);
        excludedPresences.add(WorkingTimeType.DENIED_HOLIDAY);
        excludedPresences.add(WorkingTimeType.HALF_VACATION);
        excludedPresences.add(WorkingTimeType.SPECIAL_VACATION);
        excludedPresences.add(WorkingTimeType.DENIED_SPECIAL_VACATION);
        excludedPresences.add(WorkingTimeType.APPLIED_FOR_SPECIAL_VACATION);
        excludedPresences.add(WorkingTimeType.OVERTIME);
        excludedPresences.add(WorkingTimeType.SPECIAL_TIME);
        excludedPresences.add(WorkingTimeType.FLEXIBLE_TIME);

    }


    @Override
    public String getName() {

        return "Absences";

    }


    @Override
    protected ConsolidateEntry createEntry(Document document, Date today) {

        // The realm turns the raw document into a typed WorkingTime; the caption comes from the
        // plugin's config for that same document.
        WorkingTime entity = (WorkingTime) entityRealm.create(document);

        return AbsencesEntry.createEntry(this, entity, today, config.createCaption(document));

    }


    @Override
    protected Collection<WorkingTimeType> getExcludedPresences() {

        return excludedPresences;

    }

}
