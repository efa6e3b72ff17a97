/*
 * Scheduled action that checks each active employee's flexible-time balance against the warning
 * limits in the contract valid today. For each employee it sends one notice to each configured
 * recipient. performAction queries active employees sorted by name and looks up each one's current
 * contract through the Employee helper. For union contracts only, it sums the Amount of the
 * flexible-time changes and compares that sum with the contract's maximum and minimum. The excess
 * and underrun texts are joined per employee and added to collectedMails. The per-user overload
 * and getSources do nothing.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.project.Employee;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.util.InvalidDateException;

import java.util.Collection;
import java.util.Vector;

public class Plugin_FlextimeExcess extends AbstractPlugin {
    

    
    public Plugin_FlextimeExcess( TimedActionPlugins timedActions) {
        super( timedActions, "Flex time excess or underrun", RECIPIENTS_AS_DEFINED );
    }
    
    
    @Override
    public void performAction(Application application, PlannedAction pa, Document source,
            MailRecipient[] recipients, CollectedMails collectedMails) {
        
        String subject = application.getCaption( "Application", "Flex time exceeded or planned time underrun" );
        
        // The same local date is used for the contract lookup, the flexible-time calculation and
        // the date printed in every message.
        DateTime now = application.getLocalTime().now();
        now.setMidnight( false );
        
        Query query = Query.create( false, "Employee" );
        query.add( "Active", "=", new Value( true ) );
        query.sort( "Name", true );
        CollectionDocument employes = application.performQuery( query );
        for( int e=0; e<employes.getDocumentCount(); e++ ) {
            
            Document employee = employes.getDocument( e );
            Employee empUtil = new Employee( employee );
        
            Document contract = empUtil.getContract( now );
            
            String combinedText = "";
            
            // Both warning fields must exist on the contract, so an employee without a current
            // contract or without these fields never gets a notice.
            if( contract != null && contract.hasValue( "WarnMaxFlexibleWorkingHours" ) && contract.hasValue( "WarnMinFlexibleWorkingHours" ) ) {
            
                double flexTime = 0;
            
                Double max = null;
                Double min = null;

                if( !contract.getValue( "WarnMaxFlexibleWorkingHours" ).isNull() ) {
                    max = contract.doubleValue("WarnMaxFlexibleWorkingHours" );
                }
                if( !contract.getValue( "WarnMinFlexibleWorkingHours" ).isNull() ) {
                    min = contract.doubleValue("WarnMinFlexibleWorkingHours" );
                }

                // A null field disables only its own check, so a contract with just a maximum can
                // still report an excess.
                if( max != null || min != null ) {

                    if( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
                        DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );
                        if( lastBooking.compare(now) >= 0 ) {
                            flexTime = 0.0;
                        }
                    }

                    try {
                        // Only union contracts get a balance. For any other contract, or when
                        // calculateFlexibleTime throws InvalidDateException, flexTime stays 0 and
                        // neither check can fire. A DatastoreException is logged, and the employee
                        // is still checked with the balance summed so far.
                        if( empUtil.isUnionContract( now ) ) {
                            try {

                                Vector taChanges = empUtil.calculateFlexibleTime( now, true );
                                for( int i=0; i<taChanges.size(); i++) {
                                    flexTime += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
                                }
                            }
                            catch( InvalidDateException ex ) {}
                        }
                    }
                    catch( DatastoreException ex ) {
                        application.log(ex);
                    }

                    boolean excess = false;
                    // An excess needs a positive balance above the maximum. For example, max 20
                    // and a balance of 25.5 give a text with "20.0 h" and "25.5 h", because $3
                    // receives the whole balance, not the difference. 0.05 is passed to
                    // MathUtils.greater as its margin argument.
                    if( max != null && flexTime > 0.0 ) {
                        if( MathUtils.greater( flexTime, max, 0.05D ) ) {
                            excess = true;
                        }
                    }

                    boolean underun = false;
                    // The minimum is held as a positive number and compared with the absolute
                    // balance. For example, min 10 and a balance of -12 set underun, and the
                    // message shows "-12.0 h".
                    if( min != null && flexTime < 0.0 ) {
                        if( MathUtils.greater( Math.abs( flexTime ), min, 0.05D ) ) {
                            underun = true;
                        }
                    }

                    if( excess ) {
                        String text = new LocalizedString("Application", "Flex time for $0 on $1 exceeded $2 by $3", 
                                employee.getDisplayName(), now.getDateString(), "" + max.doubleValue() + " h", "" + flexTime + " h").toString( application );
                        combinedText=combinedText+text+"\n";
                    }
                
                    if( underun ) {
                        String text = new LocalizedString("Application", "Planned time for $0 on $1 did underrun $2 by $3", 
                                employee.getDisplayName(), now.getDateString(), "" + min.doubleValue() + " h", "" + flexTime + " h").toString( application );
                        combinedText=combinedText+text+"\n";
                    }
                }

                // A whitespace-only text is skipped. Otherwise each recipient gets one entry per
                // flagged employee, and the text is prefixed with two blank lines.
                if( !combinedText.trim().equals("") ) {
                    combinedText = "\n\n" + combinedText;
                    for( int i=0; i<recipients.length; i++ ) {
                        collectedMails.add( recipients[i], subject, subject, combinedText );
                    }
                }
            }
        }
    }

    
    public void performAction(Application application, PlannedAction pa, Document source, 
            User recipient, CollectedMails collectedMails) {
        // nothing to do
    }
    
    
    @Override
    public Collection getSources( Application application, PlannedAction pa ) {
        // No source documents are supplied, because the mail-recipient performAction ignores its
        // source argument and gathers the employees itself.
        return null;
    }
    
    
}
