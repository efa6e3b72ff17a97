/*
 * Reschedules a project's milestones from the rows of its linked milestone matrix. moveMilestones
 * walks the matrix fields, and for each non-null StandardMSP field it reads the matching
 * StandardMSF and StandardMSWeeks fields with the same numeric suffix. It then passes them to
 * move, which finds both milestones by their StandardMS2 value. move sets the follower's
 * TargetDate to the predecessor's date plus that many weeks and saves it. Exceptions are logged
 * through the project's application, not thrown.
 */
package de.norvovex.modules.milestoneMatrixUtils;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MilestoneMatrixUtils {
    
    /**
     * Matrix field names. The matrix fields named by ID and DESC are skipped, while the last three
     * are prefixes followed by a row number.
     */
    public static final String ID = "Id";
    public static final String DESC = "Description";
    public static final String PRED = "StandardMSP";
    public static final String FOLLOW = "StandardMSF";
    public static final String WEEKS = "StandardMSWeeks";
    
    //==============================================================================================
    
    public static void moveMilestones(Document project) {
        
        // Projects without a matrix link are left untouched.
        if (project == null
          || !project.hasValue("MilestoneMatrix")
          || project.getValue("MilestoneMatrix").isNull()
        )
            return;

        Application application = project.getApplication();
        
        try {
            Document matrix = project.followLink("MilestoneMatrix", false);
            if (matrix != null)
            {
            
                // check every field of the matrix
                for (int s = 0; s < matrix.size(); s++)
                {
                    DocumentField df = matrix.getField(s);
                    String name = df.getName();
                    if (name.equals(DESC) || name.equals(ID))
                        continue;

                    int index = -1;
                    // The map and its query are rebuilt for every matrix field.
                    Map<Value, Document> milestoneMap = new HashMap<Value, Document>();

                    // get milestones of this project sorted by StandardMS2 and creation
                    Query msQuery = Query.create(false, "Milestone");
                    msQuery.add("Project", "=", new Value(project.createDocumentLink()));
                    msQuery.add("StandardMS2", "!=", new Value(""));
                    msQuery.sort("StandardMS2", true);
                    msQuery.sort("Created", true);
                    CollectionDocument ms = application.performQuery(msQuery);
                    for (int m = 0; m < ms.getDocumentCount(); m++)
                    {
                        Document msDoc = ms.getDocument(m);
                        // Keys repeat when several milestones share a StandardMS2 value, so the
                        // later put wins. Given the ascending sort by StandardMS2 then Created,
                        // the most recently created milestone is the one kept.
                        milestoneMap.put(msDoc.getValue("StandardMS2"), msDoc);
                    }

                    if (name.startsWith(PRED))
                    {
                        // For example, field StandardMSP3 gives index 3, so the row reads
                        // StandardMSF3 and StandardMSWeeks3.
                        index = new Value(name.substring(PRED.length())).intValue();
                        if (matrix.getValue(name).isNull()) continue;

                        Value pred = matrix.get(name);
                        Value follow = matrix.get(FOLLOW + index);
                        Value weeks = matrix.get(WEEKS + index);
                        // Rows missing a follower or a week count are skipped.
                        if (follow.isNull() || weeks.isNull()) continue;

                        move(application, pred, follow, weeks.intValue(), milestoneMap);       
                    }
                }
                
                // Only a project that already has this field gets it stamped with the current time
                // and saved.
                if (project.hasValue("MilestonePlanningDate"))
                {
                    project.setValue("MilestonePlanningDate", application.getLocalTime().now());
                    project.save(true, false);
                }
            }
        }
        catch (Exception ex)
        {
            // An exception here stops the remaining rows. Failures inside move are caught there
            // instead, so they do not.
            application.log(ex);
        }
    }
    
    //==============================================================================================
    
    private static void move(Application application, Value predessor, Value follow, int weeks, Map<Value, Document> milestoneMap)
    {
        // If either milestone is not among this project's milestones, the row is ignored silently.
        if (!milestoneMap.containsKey(predessor) || !milestoneMap.containsKey(follow))
            return;

        try
        {
            Document milestonePred = milestoneMap.get(predessor);
            Document milestoneFollow = milestoneMap.get(follow);

            if (milestonePred != null && milestoneFollow != null)
            {
                // The later checks override earlier ones, so ClosedAt beats TargetDate, which
                // beats Date.
                DateTime date = milestonePred.dateValue("Date");
                if (milestonePred.hasValue("TargetDate") && !milestonePred.getValue("TargetDate").isNull())
                {
                    date = milestonePred.dateValue("TargetDate");
                }
                if (milestonePred.hasValue("ClosedAt") && !milestonePred.getValue("ClosedAt").isNull())
                {
                    date = milestonePred.dateValue("ClosedAt");
                }

                if (date != null)
                {
                    // For example, weeks 2 moves the follower's target fourteen days past the
                    // predecessor's chosen date.
                    date.add(Calendar.WEEK_OF_YEAR, weeks);
                    milestoneFollow.setValue("TargetDate", date);
                    milestoneFollow.save(true, false);
                }
            }
        }
        catch (Exception ex)
        {
            application.log(ex);
        }
    }
    
}
