package de.norvovex.api.backend;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.common.Comparator.Type;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.util.DateTime;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.baseData.Cost;
import de.norvovex.api.baseData.CostBean;
import de.norvovex.api.baseData.CostFilter;
import de.norvovex.api.baseData.Currency;
import de.norvovex.api.baseData.CurrencyBean;
import de.norvovex.api.baseData.CurrencyFilter;
import de.norvovex.api.baseData.ValueAddedTax;
import de.norvovex.api.baseData.ValueAddedTaxBean;
import de.norvovex.api.baseData.ValueAddedTaxFilter;
import de.norvovex.api.crm.Company;
import de.norvovex.api.crm.CompanyBean;
import de.norvovex.api.crm.CompanyFilter;
import de.norvovex.api.crm.Contact;
import de.norvovex.api.crm.ContactBean;
import de.norvovex.api.crm.ContactFilter;
import de.norvovex.api.hr.Unit;
import de.norvovex.api.hr.UnitBean;
import de.norvovex.api.hr.UnitFilter;
import de.norvovex.api.project.ProjectStateChange;
import de.norvovex.api.tracking.Food;
import de.norvovex.api.tracking.FoodBean;
import de.norvovex.api.tracking.FoodFilter;
import de.norvovex.api.tracking.Receipt;
import de.norvovex.api.tracking.ReceiptBean;
import de.norvovex.api.tracking.ReceiptFilter;
import de.norvovex.api.tracking.TravelHeader;
import de.norvovex.api.tracking.TravelHeaderBean;
import de.norvovex.api.tracking.TravelHeaderFilter;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.stateChange.ProjectStateChangeManager;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.project.stateChange.ProjectStateChangeRequest;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.travel.TravelManager;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class ProjectileBackendImpl implements ProjectileBackend {

    private Projectile projectile;

    /**
     * Checks are done in this order: a missing project, a project that can't be loaded, a missing
     * state, a state not allowed, then a source project that can't be loaded. The first failure
     * returns before changeState runs, so a rejected request changes nothing.
     */
    @Override
    public Reply<ProjectStateChange> createProjectStateChange(ProjectStateChange projectStateChange) {

        Application app = projectile.getApplication();

        ProjectStateChangeRequest request = new ProjectStateChangeRequest();
        request.application = app;

        // The project id is checked before loading, so an empty id gives INVALID_PARAMETERS
        // instead of a not-found reply.
        if (J.isNull(projectStateChange.getProject())) {
            return new Reply<ProjectStateChange>(StatusCode.INVALID_PARAMETERS,
                    Phrase.mustNotBeEmpty("'project'").toString(app)
            );
        }

        try {
            request.projectDocument = app.getDocument(new DocumentLink("Default", "Project", new Value(projectStateChange.getProject())));
        }
        catch (DataNotFoundException ex) {
            return new EntityReply<ProjectStateChange>(Reply.notFound("Project " + projectStateChange.getProject()));
        }
        catch (AccessException ex) {
            return new EntityReply<ProjectStateChange>(StatusCode.ACCESS_DENIED, ex.toString(app));
        }

        if (J.isNull(projectStateChange.getState())) {
            return new Reply<ProjectStateChange>(StatusCode.INVALID_PARAMETERS,
                    Phrase.mustNotBeEmpty("'state'").toString(app)
            );
        }
        request.newState = projectStateChange.getState();

        Collection<Value> allowedTransitions = ProjectStateChangeManager.getAllowedTransitions(
                app, request.projectDocument, request.sourceState
        );
        // The allowed targets are listed in the long message, comma separated, so the caller can
        // see which states would be accepted.
        if (!allowedTransitions.contains(new Value(request.newState))) {
            String message = Phrase.notAllowed("state: " + request.newState).toString(app);
            StringList list = new StringList(allowedTransitions, ", ");
            String longMessage = Phrase.onlyAllowed(list.size(), list.toString()).toString(app);
            return new Reply<ProjectStateChange>(
                    StatusCode.INVALID_PARAMETERS, message, longMessage);
        }

        request.sourceState = request.projectDocument.getValue("Active");
        request.comment = new Value(projectStateChange.getComment());
        if (projectStateChange.getDueDate() != null) {
            request.dueDate = new Value(projectStateChange.getDueDate());
        }
        request.hierarchy = projectStateChange.getHierarchy();
        // Sub-projects are set only when the list is non-empty. An empty list leaves the request
        // field unchanged.
        if (J.notEmpty(projectStateChange.getSubProjects())) {
            request.subProjects = projectStateChange.getSubProjects();
        }

        // Every source project must load. The first id that is missing or not accessible aborts
        // the whole request, naming that id.
        if (J.notEmpty(projectStateChange.getSourceProjects())) {
            request.sourceProjects = new CollectionDocument(app);
            for (String id : projectStateChange.getSourceProjects()) {
                try {
                    Document sourceProject = app.getDocument(new DocumentLink("Default", "Project", new Value(id)));
                    request.sourceProjects.addDocument(sourceProject);
                }
                catch (DataNotFoundException ex) {
                    return new EntityReply<ProjectStateChange>(Reply.notFound("Project " + id));
                }
                catch (AccessException ex) {
                    return new EntityReply<ProjectStateChange>(StatusCode.ACCESS_DENIED, ex.toString(app));
                }
            }
        }

        // The reply has no entity. Its status changes only on failure, and it carries any log
        // messages.
        Reply<ProjectStateChange> reply = new Reply<ProjectStateChange>(ProjectStateChange.class, -1);

        try {

            ProjectStateChangeReply projectStateChangeReply = ProjectStateChangeManager.changeState(request);
            // When changeState reports a failure, the reply becomes APPLICATION_ERROR. Log
            // messages are still attached below.
            if (!projectStateChangeReply.ok) {
                reply.setStatusCode(StatusCode.APPLICATION_ERROR);
            }

            // Log messages are joined with newlines into the long message whether or not the
            // change succeeded.
            if (!projectStateChangeReply.getLog().isEmpty()) {
                StringList longMessage = new StringList("\n");
                for (LogMessage message : projectStateChangeReply.getLog()) {
                    longMessage.add(message.toString(app));
                }
                reply.setLongMessage(longMessage.toString());
            }

        }
        catch (DatastoreException ex) {
            reply.setStatusCode(StatusCode.SYSTEM_ERROR);
            reply.setMessage(ex.toString(app));
        }
        catch (AccessException ex) {
            reply.setStatusCode(StatusCode.ACCESS_DENIED);
            reply.setMessage(ex.toString(app));
        }

        return reply;

    }

    /**
     * List methods run one query and map every returned document into a bean. The filter's max
     * entry count is passed to the reply.
     */
    @Override
    public Reply<Unit> listUnits(UnitFilter filter,
                                 List<String> bsmExtraFields) {

        Query query =
                Query.create(true, "Unit");
        // With no active-only filter, inactive units are returned as well.
        if (filter.getActiveOnly()) {
            query.add(Query.exp("ActiveUnit", Type.Equal, new Value(true)));
        }

        Reply<Unit> result =
                new Reply<Unit>(Unit.class, filter.getMaxEntryCount());

        Application app =
                projectile.getApplication();

        for (Document document : app.perform(query)) {

            UnitBean entity =
                    new UnitBean();

            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            entity.fromDocument(document, bsmExtraFields, myAccess);

            result.add(entity);

        }

        return result;

    }

    @Override
    public EntityReply<Unit> getUnit(String id, List<String> bsmExtraFields
    ) {
        return read("Unit", id, new UnitBean(), Unit.class, bsmExtraFields);
    }

    @Override
    public Reply<Company> listCompanies(CompanyFilter filter,
                                        List<String> bsmExtraFields) {

        Query query = Query.create(true, "Customer");
        // Name and category use ContainsText, so they match substrings. Empty filter values add no
        // condition.
        if (J.notEmpty(filter.getName())) {
            query.add(Query.exp("Customer1", Type.ContainsText, new Value(filter.getName())));
        }
        if (J.notEmpty(filter.getCategory())) {
            query.add(Query.exp("Category", Type.ContainsText, new Value(filter.getCategory())));
        }

        Reply<Company> result = new Reply<Company>(Company.class, filter.getMaxEntryCount());
        Application app = projectile.getApplication();

        for (Document document : app.perform(query)) {

            CompanyBean company = new CompanyBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            company.fromDocument(document, bsmExtraFields, myAccess);
            result.add(company);

        }

        return result;

    }

    @Override
    public EntityReply<Company> getCompany(String id, List<String> bsmExtraFields
    ) {
        return read("Customer", id, new CompanyBean(), Company.class, bsmExtraFields);
    }

    @Override
    public EntityReply<Company> createCompany(Company entity) {
        return createAndSave("Customer", entity, Company.class, new CompanyBean(), new CompanyBean(), true);
    }

    @Override
    public EntityReply<Company> updateCompany(String id, Company entity) {
        return updateAndSave("Customer", id, entity, Company.class, new CompanyBean(), new CompanyBean());
    }


    @Override
    public Reply<?> deleteCompany(String id) {
        return delete("Customer", id);
    }

    @Override
    public Reply<Contact> listContacts(ContactFilter filter, List<String> bsmExtraFields) {

        Query query = Query.create(true, "Contact");
        if (J.notEmpty(filter.getContactLastName())) {
            query.add(Query.exp("ContactName", Type.ContainsText, new Value(filter.getContactLastName())));
        }
        if (J.notEmpty(filter.getContactFirstName())) {
            query.add(Query.exp("ContactFirstName", Type.ContainsText, new Value(filter.getContactFirstName())));
        }
        // The company filter matches one exact Customer link, not text. This differs from the name
        // filters above.
        if (J.notEmpty(filter.getCompany())) {
            query.add(Query.exp("Customer", Type.Equal, new Value(new DocumentLink("Default", "Customer", new Value(filter.getCompany())))));
        }

        Reply<Contact> result = new Reply<Contact>(Contact.class, filter.getMaxEntryCount());
        Application app = projectile.getApplication();

        for (Document document : app.perform(query)) {

            ContactBean contact = new ContactBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            contact.fromDocument(document, bsmExtraFields, myAccess);
            result.add(contact);

        }

        return result;

    }

    @Override
    public EntityReply<Contact> getContact(String id, List<String> bsmExtraFields
    ) {
        return read("Contact", id, new ContactBean(), Contact.class, bsmExtraFields);
    }

    /**
     * A contact may have no company. When a company id is given, it must load before anything is
     * created, so a wrong id fails without leaving a contact behind.
     */
    @Override
    public EntityReply<Contact> createContact(Contact entity) {

        String companyId = entity.getCompany();
        Document companyDocument = null;
        if (companyId != null) {

            Application app = projectile.getApplication();
            DocumentLink companyLink = new DocumentLink("Default", "Customer", new Value(companyId));
            try {
                companyDocument = app.getDocument(companyLink);
            }
            catch (DataNotFoundException ex) {
                return new EntityReply<Contact>(Reply.notFound("Company: " + companyId));
            }
            catch (AccessException ex) {
                return new EntityReply<Contact>(StatusCode.ACCESS_DENIED,
                        "No access to company: " + companyId + ": " + ex.toString(app));
            }

        }

        // The company document and the "Contacts" name are passed on, so the new contact is tied
        // to its company. A null companyDocument is passed through unchanged.
        return createAndSave("Default", "Contact", entity, Contact.class, new ContactBean(), new ContactBean(),
                companyDocument, "Contacts", true);

    }

    @Override
    public EntityReply<Contact> updateContact(String id, Contact entity) {
        return updateAndSave("Contact", id, entity, Contact.class, new ContactBean(), new ContactBean());
    }

    @Override
    public Reply<?> deleteContact(String id) {
        return delete("Contact", id);
    }

    @Override
    public Reply<TravelHeader> listTravelHeaders(TravelHeaderFilter filter, List<String> bsmExtraFields) {

        Reply<TravelHeader> result = new Reply<TravelHeader>(TravelHeader.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "TravelHeader");

        // showMine takes precedence. When it is set, any employee id in the filter is ignored and
        // the current user is used.
        if (filter.getShowMine()) {
            query.add(Query.exp("Employee", Type.Equal, new Value(projectile.getUser())));
        }
        else if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp(
                    "Employee",
                    Type.Equal,
                    new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))
            ));
        }

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {
            TravelHeaderBean travelHeader = new TravelHeaderBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            travelHeader.fromDocument(document, bsmExtraFields, myAccess);
            result.add(travelHeader);
        }

        return result;

    }

    @Override
    public EntityReply<TravelHeader> createTravelHeader(TravelHeader entity) {
        return createAndSave("TravelHeader", entity, TravelHeader.class, new TravelHeaderBean(), new TravelHeaderBean(), true);
    }

    @Override
    public EntityReply<TravelHeader> getTravelHeader(String id, List<String> bsmExtraFields) {
        return read("TravelHeader", id, new TravelHeaderBean(), TravelHeader.class, bsmExtraFields);
    }

    /**
     * Submitting with status APPLIED_FOR_CLEARANCE starts the clearance workflow instead of
     * writing that status directly. Any other status value is dropped by line 372 and never
     * reaches the document.
     */
    @Override
    public EntityReply<TravelHeader> updateTravelHeader(String id, TravelHeader entity) {

        String newStatus = entity.getTravelChecked();
        boolean startWorkflow = J.equal(newStatus, TravelStatus.APPLIED_FOR_CLEARANCE.getName());

        // The status is cleared before the generic update, so the requested value is never saved
        // as is. After a successful workflow start, the stored status is set to CHECKING at line
        // 403.
        entity.setTravelChecked(null);
        EntityReply<TravelHeader> reply =
                updateAndSave("TravelHeader", id, entity, TravelHeader.class, new TravelHeaderBean(), new TravelHeaderBean());
        // A failed update returns at once, so no workflow starts on a header whose fields were not
        // saved.
        if (!reply.isOk()) {
            return reply;
        }

        if (startWorkflow) {

            Application app = projectile.getApplication();

            // The update above is already saved. An exception from here on returns an error reply,
            // but the field changes are not rolled back.
            try {

                Document travelHeaderDocument = app.load(new DocumentLink("Default", "TravelHeader", new Value(id)));

                // Either bound may be null. The workflow runs when at least one is present.
                DateTime begin = travelHeaderDocument.dateTimeValue("TimeBegin");
                DateTime end = travelHeaderDocument.dateTimeValue("TimeEnd");

                // A missing UseOnlyDateInBallot property counts as true. In date-only mode, begin
                // and end are moved to day boundaries with setMidnight (false for begin, true for
                // end), and then each is shifted back one second.
                if (J.isNull(travelHeaderDocument.getProperty("UseOnlyDateInBallot")) || travelHeaderDocument.getProperty("UseOnlyDateInBallot").booleanValue()) {
                    if (begin != null) {
                        begin.setMidnight(false);
                        begin.add(Calendar.SECOND, -1);
                    }
                    if (end != null) {
                        end.setMidnight(true);
                        end.add(Calendar.SECOND, -1);
                    }
                }

                // With neither bound set there is no date frame for the workflow, so the reply
                // turns into INVALID_PARAMETERS. The saved update still stands.
                if ((begin != null) || (end != null)) {
                    TravelManager.startTravelHeaderWorkflow(app, travelHeaderDocument, begin, end);
                    travelHeaderDocument.setValue("TravelChecked", TravelStatus.CHECKING.toString());
                    // The workflow start, the status change and this save run in that order. If
                    // the save fails, the workflow has already started.
                    travelHeaderDocument.save(true);
                    // Document rights are refreshed after the save because the new status can
                    // change who may access the header.
                    travelHeaderDocument.rightsChanged();
                    // The header is read back through getTravelHeader so the reply shows the saved
                    // CHECKING status, not the submitted entity.
                    reply.setEntity(getTravelHeader(id, null).getEntity());
                    return reply;
                }

                else {
                    reply.setStatusCode(StatusCode.INVALID_PARAMETERS);
                    reply.setMessage(new LocalizedString("Application", "Please set the date frame of travels to be confirmed").toString(app));
                    return reply;
                }

            }
            catch (Exception ex) {
                return new EntityReply<TravelHeader>(ex, app);
            }

        }

        else {
            return reply;
        }

    }

    @Override
    public Reply<?> deleteTravelHeader(String id) {
        return delete("TravelHeader", id);
    }

    @Override
    public Reply<Receipt> listReceipts(ReceiptFilter filter, List<String> bsmExtraFields) {

        Reply<Receipt> result = new Reply<Receipt>(Receipt.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Receipt");

        // Same employee rule as for travel headers: showMine wins over employeeId, and with
        // neither set there is no employee restriction.
        if (filter.getShowMine()) {
            query.add(Query.exp("Employee", Type.Equal, new Value(projectile.getUser())));
        }
        else if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp(
                    "Employee",
                    Type.Equal,
                    new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))
            ));
        }

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {
            ReceiptBean entity = new ReceiptBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            entity.fromDocument(document, bsmExtraFields, myAccess);
            result.add(entity);
        }

        return result;

    }

    @Override
    public EntityReply<Receipt> createReceipt(Receipt entity) {
        return createAndSave("Receipt", entity, Receipt.class, new ReceiptBean(), new ReceiptBean(), true);
    }

    @Override
    public EntityReply<Receipt> getReceipt(String id, List<String> bsmExtraFields) {
        return read("Receipt", id, new ReceiptBean(), Receipt.class, bsmExtraFields);
    }

    @Override
    public EntityReply<Receipt> updateReceipt(String id, Receipt entity) {
        return updateAndSave("Receipt", id, entity, Receipt.class, new ReceiptBean(), new ReceiptBean());
    }

    @Override
    public Reply<?> deleteReceipt(String id) {
        return delete("Receipt", id);
    }

    @Override
    public Reply<Food> listFoods(FoodFilter filter, List<String> bsmExtraFields) {

        Reply<Food> result = new Reply<Food>(Food.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Food");

        // Same employee rule as for travel headers: showMine wins over employeeId, and with
        // neither set there is no employee restriction.
        if (filter.getShowMine()) {
            query.add(Query.exp("Employee", Type.Equal, new Value(projectile.getUser())));
        }
        else if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp(
                    "Employee",
                    Type.Equal,
                    new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))
            ));
        }

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {
            FoodBean entity = new FoodBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            entity.fromDocument(document, bsmExtraFields, myAccess);
            result.add(entity);
        }

        return result;

    }

    @Override
    public EntityReply<Food> createFood(Food entity) {
        return createAndSave("Food", entity, Food.class, new FoodBean(), new FoodBean(), true);
    }

    @Override
    public EntityReply<Food> getFood(String id, List<String> bsmExtraFields) {
        return read("Food", id, new FoodBean(), Food.class, bsmExtraFields);
    }

    @Override
    public EntityReply<Food> updateFood(String id, Food entity) {
        return updateAndSave("Food", id, entity, Food.class, new FoodBean(), new FoodBean());
    }

    @Override
    public Reply<?> deleteFood(String id) {
        return delete("Food", id);
    }

    @Override
    public Reply<Cost> listCosts(CostFilter filter, List<String> bsmExtraFields) {

        Reply<Cost> result = new Reply<Cost>(Cost.class, filter.getMaxEntryCount());
        // Costs take no filter conditions. Every Cost document from the query is returned.
        Query query = Query.create(true, "Cost");

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {

            CostBean cost = new CostBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            cost.fromDocument(document, bsmExtraFields, myAccess);
            result.add(cost);

        }

        return result;

    }

    @Override
    public EntityReply<Cost> getCost(String id, List<String> bsmExtraFields) {
        return read("Cost", id, new CostBean(), Cost.class, bsmExtraFields);
    }

    @Override
    public Reply<Currency> listCurrencies(CurrencyFilter filter, List<String> bsmExtraFields) {

        Reply<Currency> result = new Reply<Currency>(Currency.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Currency");

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {

            CurrencyBean currency = new CurrencyBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            currency.fromDocument(document, bsmExtraFields, myAccess);
            result.add(currency);

        }

        return result;

    }

    @Override
    public EntityReply<Currency> getCurrency(String id, List<String> bsmExtraFields) {
        return read("Currency", id, new CurrencyBean(), Currency.class, bsmExtraFields);
    }

    @Override
    public Reply<ValueAddedTax> listValueAddedTaxes(ValueAddedTaxFilter filter, List<String> bsmExtraFields) {

        Reply<ValueAddedTax> result = new Reply<ValueAddedTax>(ValueAddedTax.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "ValueAddedTax");

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {

            ValueAddedTaxBean valueAddedTax = new ValueAddedTaxBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            valueAddedTax.fromDocument(document, bsmExtraFields, myAccess);
            // The id is set after fromDocument from the document's own link, so the listed id
            // matches the format getValueAddedTax accepts.
            valueAddedTax.setId((new DocumentId(document.createDocumentLink())).format());
            result.add(valueAddedTax);

        }

        return result;

    }

    /**
     * Unlike the other getters, this one builds the link from a parsed DocumentId and sets the id
     * on the bean itself.
     */
    @Override
    public EntityReply<ValueAddedTax> getValueAddedTax(String id, List<String> bsmExtraFields) {

        ValueAddedTaxBean valueAddedTax = new ValueAddedTaxBean();

        DocumentId valueAddedTaxId = new DocumentId(id);
        DocumentLink valueAddedTaxLink = new DocumentLink("Default", "ValueAddedTax", valueAddedTaxId);

        try {

            Document document = projectile.getApplication().getDocument(valueAddedTaxLink);
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            valueAddedTax.fromDocument(document, bsmExtraFields, myAccess);
            // The id is formatted from the parsed DocumentId, not copied from the input string, so
            // it matches the format the list returns.
            valueAddedTax.setId(valueAddedTaxId.format());
            return new EntityReply<ValueAddedTax>(ValueAddedTax.class, valueAddedTax);

        }
        catch (Exception ex) {
            return new EntityReply<ValueAddedTax>(ex, projectile.getApplication());
        }

    }

}
