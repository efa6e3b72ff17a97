package de.norvovex.api.backend;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.baseData.CostBean;
import de.norvovex.api.baseData.CurrencyBean;
import de.norvovex.api.baseData.FlatRateBean;
import de.norvovex.api.baseData.ValueAddedTaxBean;
import de.norvovex.api.baseData.VehicleBean;
import de.norvovex.api.crm.CompanyBean;
import de.norvovex.api.crm.ContactBean;
import de.norvovex.api.hr.EmployeeBean;
import de.norvovex.api.hr.UnitBean;
import de.norvovex.api.productmanagement.Ticket;
import de.norvovex.api.productmanagement.TicketBean;
import de.norvovex.api.productmanagement.TicketFilter;
import de.norvovex.api.project.JobBean;
import de.norvovex.api.project.OccupationBean;
import de.norvovex.api.project.ProjectBean;
import de.norvovex.api.team.BallotBean;
import de.norvovex.api.tracking.AbsenceBean;
import de.norvovex.api.tracking.DriveBean;
import de.norvovex.api.tracking.FoodBean;
import de.norvovex.api.tracking.FreeJob;
import de.norvovex.api.tracking.FreeJobBean;
import de.norvovex.api.tracking.ReceiptBean;
import de.norvovex.api.tracking.TimeBitBean;
import de.norvovex.api.tracking.TodoBean;
import de.norvovex.api.tracking.TravelApplicationBean;
import de.norvovex.api.tracking.TravelBean;
import de.norvovex.api.tracking.TravelDetailBean;
import de.norvovex.api.tracking.TravelHeaderBean;
import de.norvovex.project.stateChange.ProjectStateChangeManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.freejobs.FreeJobsManager;
import de.norvovex.tracking_2.freejobs.FreeJobsReply;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaClass;

public class ProjectileBackendImpl implements ProjectileBackend {



    private Projectile projectile;



    /**
     * Holds the result of a time tracker lookup. A helper is built from exactly one of three
     * things: a ready reply, an employee with a tracker, or an exception. Fields not set by the
     * chosen constructor stay null.
     */
    class TimeTrackerBaseHelper< T > {

        TimeTrackerBase base;
        Exception exception;
        Reply< T > reply;
        Document employee;


        public TimeTrackerBaseHelper( Reply< T > reply ) {

            this.reply = reply;

        }


        public TimeTrackerBaseHelper(
            Document employee,
            TimeTrackerBase base ) {

            this.employee = employee;
            this.base     = base;

        }


        public TimeTrackerBaseHelper( Exception ex ) {

            this.exception = ex;

        }

    }



    @Override
    public EntityReply< FreeJob > updateFreeJob(
        String id,
        FreeJob entity ) {

        Application application = projectile.getApplication();

        // Only free = false is accepted. A request with free set to true falls through to the
        // INVALID_PARAMETERS reply at the end.
        if ( ! entity.getFree() ) {

            // The copy setting is required
            if ( entity.getCopy() == null ) {

                return new EntityReply< FreeJob >(
                    StatusCode.INVALID_PARAMETERS,
                    Phrase.notFound( "Parameter: 'copy'" )
                        .toString( application ) );

            }

            // Time tracker of the current user, limited to today
            PureDate today = new PureDate( application.getLocalTime().today() );
            // Asks for the caller's time tracker for today alone, with 1 as the final argument.
            // Only helper.base is used afterwards. If the helper comes back holding an exception
            // instead of a base, claimJob receives a null base.
            TimeTrackerBaseHelper< ? > helper
                = getTimeTracker(
                    application,
                    true,
                    null,
                    today,
                    today,
                    1 );

            try {

                // Claim given free job
                boolean copy = entity.getCopy().booleanValue();
                // The fourth argument is passed as false. The copy flag from the request decides
                // whether the job is copied when claimed.
                FreeJobsReply claimJobReply
                    = FreeJobsManager.claimJob(
                        application,
                        helper.base,
                        id,
                        false,
                        copy );

                // Prepare response
                EntityReply< FreeJob > reply = new EntityReply< FreeJob >( FreeJob.class );
                // The claim's message is passed on whether or not the claim succeeded.
                if ( claimJobReply.message != null ) {

                    reply.setMessage( claimJobReply.message.toString( application ) );

                }
                if ( claimJobReply.ok ) {

                    reply.setStatusCode( StatusCode.OK );

                }
                else {

                    // The free job logic refused the claim; the message tells why
                    reply.setStatusCode( StatusCode.APPLICATION_ERROR );

                }
                return reply;

            }
            catch ( Exception ex ) {

                // Any exception raised while claiming becomes an error reply instead of
                // propagating.
                return new EntityReply< FreeJob >( ex, application );

            }

        }

        return new EntityReply< FreeJob >(
            StatusCode.INVALID_PARAMETERS,
            Phrase.notFound( "Parameter: free = false" )
                .toString( application ) );

    }



    @Override
    public MetaReply metaEmployee(
        String id,
        String field ) {

        return meta( "Employee", id, field, new EmployeeBean() );

    }



    @Override
    public MetaReply metaProject(
        String id,
        String field ) {

        ProjectBean bean = new ProjectBean();
        // Builds the generic metadata first. For one concrete project's Active field, it then
        // replaces the available values with the state transitions allowed from the project's
        // current Active value.
        MetaReply reply = meta( "Project", id, field, bean );

        String fieldName = J.capital( bean.getInternalName( field ) );
        // id "*" means the template, not a document, so there is no current state to start from.
        // Note that id is dereferenced here, so a null id fails with NullPointerException.
        if ( ! id.equals( "*" ) && fieldName.equals( "Active" ) ) {

            DocumentLink link = new DocumentLink(
                "Default",
                "Project",
                new Value( id ) );

            try {

                Application application = projectile.getApplication();
                Document document = application.load( link );
                DocumentField documentField = document.getField( fieldName );

                Collection< Value > availableValues
                    = ProjectStateChangeManager.getAllowedTransitions(
                        application,
                        document,
                        document.getValue( "Active" ) );

                Map< String, String > values = new HashMap< String, String >();
                // Keys are the raw string values and entries are their localized labels. Duplicate
                // raw values keep the last label.
                for ( Value value : J.iterable( availableValues ) ) {

                    String translated
                        = DocumentUtils.formatAndLocalize(
                            application,
                            value,
                            documentField );
                    String textValue = value.stringValue();
                    values.put( textValue, translated );

                }
                reply.setAvailableValues( values );

            }
            catch ( DataNotFoundException ex ) {
                // The project was already resolved once in meta, so reaching this means it
                // disappeared between the two loads.
                return new MetaReply( Reply.notFound( "" + link ) );
            }

        }

        return reply;

    }



    @Override
    public MetaReply metaJob(
        String id,
        String field ) {

        MetaReply reply = meta( "Job", id, field, new JobBean() );
        // Without a field, the Job metadata describes the whole entity, so two customer fields are
        // added as extras.
        if ( field == null ) {

            reply.getBsmExtraFields().add( "customer" );
            reply.getBsmExtraFields().add( "customer_caption" );

        }

        return reply;

    }



    @Override
    public MetaReply metaTodo(
        String id,
        String field ) {

        return new MetaReply();

    }



    @Override
    public MetaReply metaTimeBit(
        String id,
        String field ) {

        return meta( "TimeBit", id, field, new TimeBitBean() );

    }



    @Override
    public MetaReply metaTravel(
        String id,
        String field ) {

        return meta( "Travel", id, field, new TravelBean() );

    }



    @Override
    public MetaReply metaDrive(
        String id,
        String field ) {

        return meta( "Drive", id, field, new DriveBean() );

    }



    @Override
    public MetaReply metaOccupation(
        String id,
        String field ) {

        return meta( "Occupation", id, field, new OccupationBean() );

    }



    @Override
    public MetaReply metaAbsence(
        String id,
        String field ) {

        return meta( "Absence", id, field, new AbsenceBean() );

    }



    @Override
    public MetaReply metaUnit(
        String id,
        String field ) {

        return meta( "Unit", id, field, new UnitBean() );

    }



    @Override
    public MetaReply metaCompany(
        String id,
        String field ) {

        return meta( "Customer", id, field, new CompanyBean() );

    }



    @Override
    public MetaReply metaContact(
        String id,
        String field ) {

        return meta( "Contact", id, field, new ContactBean() );

    }



    @Override
    public MetaReply metaTravelHeader(
        String id,
        String field ) {

        return meta( "TravelHeader", id, field, new TravelHeaderBean() );

    }



    @Override
    public MetaReply metaReceipt(
        String id,
        String field ) {

        return meta( "Receipt", id, field, new ReceiptBean() );

    }



    @Override
    public MetaReply metaFood(
        String id,
        String field ) {

        return meta( "Food", id, field, new FoodBean() );

    }



    @Override
    public MetaReply metaCost(
        String id,
        String field ) {

        return meta( "Cost", id, field, new CostBean() );

    }



    @Override
    public MetaReply metaCurrency(
        String id,
        String field ) {

        return meta( "Currency", id, field, new CurrencyBean() );

    }



    @Override
    public MetaReply metaValueAddedTax(
        String id,
        String field ) {

        return meta( "ValueAddedTax", id, field, new ValueAddedTaxBean() );

    }



    @Override
    public MetaReply metaTravelApplication(
        String id,
        String field ) {

        return meta( "TravelApplication", id, field, new TravelApplicationBean() );

    }



    @Override
    public MetaReply metaTravelDetail(
        String id,
        String field ) {

        return meta( "TravelDetail", id, field, new TravelDetailBean() );

    }



    @Override
    public MetaReply metaFlatRate(
        String id,
        String field ) {

        return meta( "FlatRate", id, field, new FlatRateBean() );

    }



    @Override
    public MetaReply metaBallot(
        String id,
        String field ) {

        return meta( "Ballot", id, field, new BallotBean() );

    }



    @Override
    public MetaReply metaVehicle(
        String id,
        String field ) {

        return meta( "Vehicle", id, field, new VehicleBean() );

    }



    @Override
    public MetaReply metaFreeJob(
        String id,
        String field ) {

        return new MetaReply();

    }



    private MetaReply meta(
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        return meta( "Default", documentType, id, field, entityBean );

    }



    private MetaReply meta(
        String datastoreName,
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        return
            meta(
                new DocumentLink(
                    datastoreName,
                    documentType,
                    new Value( id ) ),
                field,
                entityBean );

    }



    /**
     * id "*" returns metadata from the type's template. Any other id loads that document and
     * reports its access and field state. An empty or null field means the whole entity, otherwise
     * just that one field.
     */
    private MetaReply meta(
        DocumentLink link,
        String field,
        EntityBean< ? > entityBean ) {

        // The API field name is mapped to the internal name and capitalized to match template
        // field names.
        String fieldName = J.capital( entityBean.getInternalName( field ) );
        Application application = projectile.getApplication();

        try {

            if ( link.getKey( 0 ).equals( "*" ) ) {

                DocumentTemplate template
                    = application.getTemplate(
                        link.getDatastore(),
                        link.getType() );

                if ( template == null ) {

                    // template is always null in this message, so the text begins with "null".
                    return new MetaReply( Reply.notFound(
                        template
                        + " Template: "
                        + link.getDatastore() + "." + link.getType() ) );

                }

                if ( J.isEmpty( field ) ) {

                    return metaForTemplate(
                        application,
                        template,
                        entityBean.getDynaClass() );

                }
                else {

                    return metaForTemplateField(
                        application, template, fieldName );

                }

            }

            Document document = application.load( link );

            if ( J.isEmpty( field ) ) {

                return metaForDocument(
                    application,
                    document,
                    entityBean.getDynaClass() );

            }
            else {
                return metaForDocumentField( application, document, fieldName );
            }

        }
        catch ( DataNotFoundException ex ) {
            return new MetaReply( Reply.notFound( "" + link ) );
        }

    }



    private MetaReply metaForTemplate(
        Application application,
        DocumentTemplate template,
        DynaClass entityClass ) {

        MetaReply reply = new MetaReply();

        reply.setCaption(
            Loc.name( template.getType() ).toString( application ) );

        reply.setCreatable(
            AccessUtils.isCreatable(
                application,
                template.getDatastore(),
                template.getType() ) );

        addFields( reply, template, entityClass );
        addExtraFields( reply, template, entityClass );

        return reply;

    }



    /**
     * Lists template fields that the entity class also declares, in uncapitalized form.
     * bsmExtraFields is skipped so it never appears as an ordinary field.
     */
    private void addFields(
        MetaReply reply,
        DocumentTemplate template,
        DynaClass entityClass ) {

        List< String > fields = new ArrayList< String >();
        Iterator< String > i = template.getNames();
        while ( i.hasNext() ) {

            String name = J.uncapital( i.next() );
            if ( ! name.equals( "bsmExtraFields" ) ) {

                if ( entityClass.getDynaProperty( name ) != null ) {

                    fields.add( name );

                }

            }

        }
        reply.setFields( fields );

    }



    /**
     * Lists template fields that the entity class does not declare. Fields of type 8 or 7 also get
     * a "_caption" entry even when they are regular fields, so a field can appear in both lists.
     */
    private void addExtraFields(
        MetaReply reply,
        DocumentTemplate template,
        DynaClass entityClass ) {

        List< String > extraFields = new ArrayList< String >();
        Iterator< String > i = template.getNames();
        while ( i.hasNext() ) {

            String fieldName = i.next();
            String name = J.uncapital( fieldName );

            if ( ! name.equals( "bsmExtraFields" ) ) {

                if ( entityClass.getDynaProperty( name ) == null ) {

                    extraFields.add( name );

                }

                // Link and reference fields also get a caption field
                if ( template.has( fieldName )
                    && ( template.getType( fieldName ) == 8
                        || template.getType( fieldName ) == 7 ) ) {

                    extraFields.add( name + "_caption" );

                }

            }

        }
        reply.setBsmExtraFields( extraFields );

    }



    private MetaReply metaForTemplateField(
        Application application,
        DocumentTemplate template,
        String fieldName ) {

        if ( template.has( fieldName ) ) {

            DocumentField documentField = template.getField( fieldName );
            MetaReply reply = new MetaReply();

            ValueType type = documentField.getValueType();
            reply.setType( type );
            reply.setReadable( documentField.isVisible() );
            reply.setWriteable( documentField.isEnabled() );
            reply.setCaption( documentField.getCaption().toString( application ) );

            if ( type == ValueType.STRING ) {

                reply.setMaxLength( documentField.getSize() );

            }

            ValueList availableValues = documentField.getAvailableValues( application );
            Map< String, String > values = new HashMap< String, String >();

            for ( Value value : J.iterable( availableValues ) ) {

                String translated
                    = DocumentUtils.formatAndLocalize(
                        application,
                        value,
                        documentField );
                String textValue = value.stringValue();

                // For link values the key is replaced. Links with several keys use the full id.
                // Single-key links use their first key, and if resolving it fails the plain string
                // value is kept and the error is only logged.
                if ( value.getType() == 8 ) {

                    DocumentLink currentLink = value.documentLinkValue();
                    if ( currentLink.getKeyCount() > 1 ) {

                        // Add two keys (or more) list
                        textValue = currentLink.getId().toString();

                    }
                    else {

                        // Add only one (first) key of link
                        try {

                            textValue = Links.getFirstKey( application, currentLink );

                        }
                        catch ( Exception ex ) {

                            application.log( ex );

                        }

                    }

                }

                // Distinct values mapping to the same key overwrite each other.
                values.put( textValue, translated );

            }
            reply.setAvailableValues( values );

            return reply;

        }

        return new MetaReply( Reply.notFound( template + " Field: " + fieldName ) );

    }



    private MetaReply metaForDocument(
        Application application,
        Document document,
        DynaClass entityClass ) {

        MetaReply reply = new MetaReply();

        byte access = document.getAccess();
        reply.setAccessLevel( access );
        // Access levels are ordered bytes: 2 or more allows reading and 3 or more allows writing.
        // The raw level is also returned.
        reply.setReadable( access >= 2 );
        reply.setWriteable( access >= 3 );

        reply.setCaption( document.getDisplayName( false ) );

        addFields( reply, document.getTemplate(), entityClass );
        addExtraFields( reply, document.getTemplate(), entityClass );

        return reply;

    }



    private MetaReply metaForDocumentField(
        Application application,
        Document document,
        String fieldName ) {

        if ( document.has( fieldName ) ) {

            DocumentField documentField = document.getField( fieldName ) ;
            MetaReply reply = new MetaReply();

            ValueType type = documentField.getValueType();
            reply.setType( type );
            reply.setReadable( document.isVisible( fieldName ) );
            reply.setWriteable( document.isEnabled( fieldName ) );
            reply.setCaption( document.getCaption( fieldName ) );

            if ( type == ValueType.STRING ) {

                reply.setMaxLength( documentField.getSize() );

            }

            // Unlike the template variant, available values are computed against this document, so
            // they can depend on its current data.
            ValueList availableValues
                = documentField.getAvailableValues(
                    application, document, null );

            Map< String, String > values = new HashMap< String, String >();
            for ( Value value : J.iterable( availableValues ) ) {

                String translated = document.getLocalizedValue( fieldName, value );
                String textValue = value.stringValue();

                if ( value.getType() == 8 ) {

                    DocumentLink currentLink = value.documentLinkValue();
                    if ( currentLink.getKeyCount() > 1 ) {

                        // Add two keys (or more) list
                        textValue = currentLink.getId().toString();

                    }
                    else {

                        // Add only one (first) key of link
                        try {

                            textValue = Links.getFirstKey( application, currentLink );

                        }
                        catch ( Exception ex ) {

                            application.log( ex );

                        }

                    }

                }

                values.put( textValue, translated );

            }
            reply.setAvailableValues( values );

            return reply;

        }

        return new MetaReply( Reply.notFound( document + " Field: " + fieldName ) );

    }





    @Override
    public LocalReply localEmployee(
        String id,
        String field ) {

        return local( "Employee", id, field, new EmployeeBean() );

    }



    @Override
    public LocalReply localProject(
        String id,
        String field ) {

        return local( "Project", id, field, new ProjectBean() );

    }



    @Override
    public LocalReply localJob(
        String id,
        String field ) {

        return local( "Job", id, field, new JobBean() );

    }



    @Override
    public LocalReply localTodo(
        String id,
        String field ) {

        return local( "Todo", id, field, new TodoBean() );

    }



    @Override
    public LocalReply localTimeBit(
        String id,
        String field ) {

        return local( "TimeBit", id, field, new TimeBitBean() );

    }



    @Override
    public LocalReply localTravel(
        String id,
        String field ) {

        return local( "Travel", id, field, new TravelBean() );

    }



    @Override
    public LocalReply localDrive(
        String id,
        String field ) {

        return local( "Drive", id, field, new DriveBean() );

    }



    @Override
    public LocalReply localOccupation(
        String id,
        String field ) {

        return local( "Occupation", id, field, new OccupationBean() );

    }



    @Override
    public LocalReply localAbsence(
        String id,
        String field ) {

        return local( "Absence", id, field, new AbsenceBean() );

    }



    @Override
    public LocalReply localUnit(
        String id,
        String field ) {

        return local( "Unit", id, field, new UnitBean() );

    }



    @Override
    public LocalReply localCompany(
        String id,
        String field ) {

        // This loads the "Company" document type, while metaCompany reads "Customer".
        return local( "Company", id, field, new CompanyBean() );

    }



    @Override
    public LocalReply localContact(
        String id,
        String field ) {

        return local( "Contact", id, field, new ContactBean() );

    }



    @Override
    public LocalReply localTravelHeader(
        String id,
        String field ) {

        return local( "TravelHeader", id, field, new TravelHeaderBean() );

    }



    @Override
    public LocalReply localReceipt(
        String id,
        String field ) {

        return local( "Receipt", id, field, new ReceiptBean() );

    }



    @Override
    public LocalReply localFood(
        String id,
        String field ) {

        return local( "Food", id, field, new FoodBean() );

    }



    @Override
    public LocalReply localCost(
        String id,
        String field ) {

        return local( "Cost", id, field, new CostBean() );

    }



    @Override
    public LocalReply localCurrency(
        String id,
        String field ) {

        return local( "Currency", id, field, new CurrencyBean() );

    }



    @Override
    public LocalReply localValueAddedTax(
        String id,
        String field ) {

        return local( "ValueAddedTax", id, field, new ValueAddedTaxBean() );

    }



    @Override
    public LocalReply localTravelApplication(
        String id,
        String field ) {

        return local( "TravelApplication", id, field, new TravelApplicationBean() );

    }



    @Override
    public LocalReply localTravelDetail(
        String id,
        String field ) {

        return local( "TravelDetail", id, field, new TravelDetailBean() );

    }



    @Override
    public LocalReply localFlatRate(
        String id,
        String field ) {

        return local( "FlatRate", id, field, new FlatRateBean() );

    }



    @Override
    public LocalReply localBallot(
        String id,
        String field ) {

        return local( "Ballot", id, field, new BallotBean() );

    }



    @Override
    public LocalReply localVehicle(
        String id,
        String field ) {

        return local( "Vehicle", id, field, new VehicleBean() );

    }



    @Override
    public LocalReply localFreeJob(
        String id,
        String field ) {

        return local( "FreeJob", id, field, new FreeJobBean() );

    }



    private LocalReply local(
        String datastoreName,
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        return
            local(
                new DocumentLink(
                    datastoreName,
                    documentType,
                    new Value( id ) ),
                field,
                entityBean );

    }



    private LocalReply local(
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        return local( "Default", documentType, id, field, entityBean );

    }



    /**
     * Loads the document and returns the localized value of one field under the caller's field
     * name. A missing document and a missing field give different not-found replies.
     */
    private LocalReply local(
        DocumentLink link,
        String field,
        EntityBean< ? > entityBean ) {

        LocalReply reply = new LocalReply();
        String fieldName = J.capital( entityBean.getInternalName( field ) );
        Application application = projectile.getApplication();

        try {
            Document document = application.load( link );

            if ( document.has( fieldName ) ) {

                String value = document.getLocalizedValue( fieldName );
                reply.setLocal( field, value );

                return reply;

            }

            return new LocalReply( Reply.notFound( document + " Field: " + fieldName ) );

        }
        catch ( DataNotFoundException ex ) {
            return new LocalReply( Reply.notFound( "" + link ) );
        }

    }



    @Override
    public Reply< Ticket > listTickets(
        TicketFilter filter,
        List< String > bsmExtraFields ) {

        // The reply is sized by the filter's maximum entry count. The query itself is not limited
        // here.
        Reply< Ticket > result = new Reply< Ticket >( Ticket.class, filter.getMaxEntryCount() );

        Query query = Query.create( true, "Ticket" );
        // loadAll is applied to the query before any filter expressions are added.
        SQLDatastore.loadAll( query );
        if ( J.notNull( filter.getCustomerId() ) ) {

            // The customer filter compares against a link built with document type "Ticket" and
            // keyed by the given customer id.
            query.add(
                Query.exp(
                    "Customer",
                    Comparator.Type.Equal,
                    new Value(
                        new DocumentLink(
                            "Default",
                            "Ticket",
                            new Value( filter.getCustomerId() ) ) ) ) );

        }

        List<String> statuses = filter.getStatuses();
        if ( J.notNull( statuses ) ) {

            // A single status becomes one plain equality. Several statuses are OR-ed, so a ticket
            // matches if it has any of them. An empty list reaches the OR branch with no
            // expressions.
            if ( statuses.size() == 1 ) {

                // Optimized to single status search only
                query.add(
                    Query.exp(
                        "Status",
                        Comparator.Type.Equal,
                        new Value( statuses.get( 0 ) ) ) );

            }
            else {

                List< QueryExpression > expressions = new ArrayList< QueryExpression >();

                for ( String status : statuses ) {

                    expressions.add(
                        Query.exp(
                            "Status",
                            Comparator.Type.Equal,
                            new Value( status ) ) );

                }

                query.add( Query.or( expressions ) );

            }

        }

        // StandardNew uses a contains-text match, not equality.
        if ( J.notNull( filter.getStandardNew() ) ) {

            query.add(
                Query.exp(
                    "StandardNew",
                    Comparator.Type.ContainsText,
                    new Value( filter.getStandardNew() ) ) );

        }

        Application application = projectile.getApplication();
        int indexFrom = -1;
        int indexTo   = -1;
        ValueList versions = null;
        if ( J.notNull( filter.getVersionFrom() )
            || J.notNull( filter.getVersionTo() ) ) {

            versions = application
                .getQueryCache()
                .get( "ModuleVersions", false, null )
                .getCollection();
            if ( J.notNull( filter.getVersionFrom() ) ) {

                // find returns -1 when the version is not in the cached list. That end of the
                // range then counts as unset, as if the filter had not named it.
                indexFrom
                    = versions.find(
                        new Value(
                            new DocumentLink(
                                "Default",
                                "ModuleVersion",
                                new Value( filter.getVersionFrom() ) ) ) );

            }
            if ( J.notNull( filter.getVersionTo() ) ) {

                indexTo
                    = versions.find(
                        new Value(
                            new DocumentLink(
                                "Default",
                                "ModuleVersion",
                                new Value( filter.getVersionTo() ) ) ) );

            }

        }

        // Ignore an inverted version range
        if ( indexFrom != -1 && indexTo != -1 && indexFrom > indexTo ) {

            indexFrom = -1;
            indexTo   = -1;

        }

        // Define version range
        if (  indexFrom != -1 || indexTo != -1 ) {

            List< QueryExpression > expressions = new ArrayList< QueryExpression >();
            // Builds one FixedVersion equality per version inside the range, relying on the order
            // of the cached ModuleVersions list. "From" is exclusive and "to" is inclusive. With
            // versions [a,b,c,d], from=b (index 1) and to=d (index 3), only c and d match. With
            // only to=c (index 2), a, b and c match.
            for ( int i = 0; i < versions.size(); i++ ) {

                // Fixed(from, to) or Fixed(to) or Fixed(from)
                if ( ( indexFrom == -1 && i <= indexTo ) ||
                     ( indexTo   == -1 && i > indexFrom ) ||
                     ( i > indexFrom && i <= indexTo ) ) {

                    expressions.add(
                        Query.exp(
                            "FixedVersion",
                            Comparator.Type.Equal,
                            new Value( versions.get( i ) ) ) );

                }

            }

            // If no version falls inside the range, no expression is added and the version filter
            // does nothing.
            if ( expressions.size() == 1 ) {

                // Optimized to single version search only
                query.add( expressions.get( 0 ) );

            }
            else if ( expressions.size() > 1 ) {

                query.add( Query.or( expressions ) );

            }

        }

        for (
            Document document : application.perform( query ) ) {

            TicketBean entity = new TicketBean();
            // Each ticket is converted with its own access wrapper, so field visibility follows
            // the loaded document. bsmExtraFields is passed through as given.
            DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
            entity.fromDocument( document, bsmExtraFields, accessControl );
            result.add( entity );

        }

        return result;

    }

}
