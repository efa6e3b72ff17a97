/*
 * Reads a start and an end date from two fields of a view once, at construction, and computes an
 * employee's workload over that range on the first request for that document. The calculation uses
 * an EmployeeSnapshotImpl together with the application's Projectile component and
 * ComputationCache.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.entity.adapter.snapshot.EmployeeSnapshotImpl;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to provide workload infos for a field. Caches results for the documents.
 */
public class WorkloadProvider {

    private View view;
    private String fieldName;
    /**
     * Keyed by Document and never cleared, so a later change of dates or employee data is not
     * reflected while this provider lives.
     */
    private Map<Document,WorkLoadInfo> workload = new HashMap<>();
    private Date start;
    private Date end;

    public WorkloadProvider( View view, String fieldName ) {
        // The default date field names are "start" and "end".
        this( view, fieldName, "start", "end" );
    }

    public WorkloadProvider( View view, String fieldName, String startField, String endField ) {
        this.view = view;
        this.fieldName = fieldName;
        start = view.getFieldValue(startField).dateValue().getTime();
        end = view.getFieldValue(endField).dateValue().getTime();
    }

    public View getView() {
        return view;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Document getDocument() {
        return view.getDocument();
    }

    public WorkLoadInfo getWorkLoad( Document employee ) {
        WorkLoadInfo info = workload.get( employee );
        // A null result is stored but still looks missing here, so it is recomputed on the next
        // call.
        if ( info == null ) {
            Application application = view.getApplication();
            ComputationCache computationCache = ComputationCache.getInstance( application );
            Projectile projectile = application.getComponentOfType( Projectile.class );
            EmployeeSnapshot employeeSnapshot = new EmployeeSnapshotImpl( employee );
            info = employeeSnapshot.calculateWorkLoad( projectile, start, end, computationCache );
            workload.put( employee, info );
        }
        return info;
    }

}
