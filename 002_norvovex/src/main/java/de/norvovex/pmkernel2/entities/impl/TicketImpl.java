/*
 * Stores a ticket as named fields inside the inherited `data` object and exposes each field
 * through typed accessors. Each constructor chooses where that data comes from: a given data
 * object, a wrapped Document, a new empty store, or another entity's data. Each constructor passes
 * the Ticket realm type and "Id" to the base class. Every field has four methods that delegate to
 * `data` with the field name as key: a typed getter, a setter, a `getNull_` test and a `setNull_`
 * call. Only the Designers accessors first check whether the field exists in the record.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Ticket;

public class TicketImpl
    extends AbstractEntityImpl
	implements Ticket {


	/**
	 * Hands the caller's data object straight to the base class, together with the Ticket realm
	 * type and "Id", which is the same field name that getId and setId use.
	 */
	public TicketImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.TICKET, data, "Id" );
	}


	/**
	 * Wraps the Document in a DocumentNamedDataSupport so that the accessors below read and write
	 * through it. The realm is cast to AbstractEntityRealm, so any other EntityRealm
	 * implementation fails here with ClassCastException.
	 */
	public TicketImpl( EntityRealm realm, Document document ) {
		super( realm, PMKernelEntityRealmType.TICKET, new DocumentNamedDataSupport(
			(AbstractEntityRealm) realm, document ), "Id" );
	}


	/**
	 * Starts from a new, empty SimpleNamedDataSupport rather than from an existing record or
	 * document, so every field begins unset until a setter is called.
	 */
	public TicketImpl( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.TICKET,
			new SimpleNamedDataSupport(), "Id" );
	}


	/**
	 * Takes its data from the other entity's getData(). A record held under any entity type can
	 * therefore be read through the Ticket accessors, and the source entity's own type is not
	 * checked.
	 */
	public TicketImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, PMKernelEntityRealmType.TICKET, entity.getData(), "Id" );
	}


	//
	// ------------------------------------------------------------ Getter & Setter
	//


	public String getId(){
		// Each getter passes its field name to a typed reader on `data`. The string literal is the
		// only link between accessor and stored field, so it must match the record's field name
		// exactly.
		return data.stringValue( "Id" );
	}
	/**
	 * Each setter writes the value under the same literal name its getter reads, so a
	 * getter/setter pair must always use identical strings.
	 */
	public void setId( String value ){
		data.setValue( "Id", value ); 
	}


	/**
	 * `getNull_` methods report the field's null state separately from its value. This matters
	 * most for the boolean and double fields, whose getters return primitives and cannot return
	 * null.
	 */
	public boolean getNull_Id(){
		return data.getNull( "Id" );
	}
	/**
	 * `setNull_` methods mark the field as null in `data` instead of storing a value through
	 * setValue.
	 */
	public void setNull_Id(){ 
		data.setNull( "Id" ); 
	}


	/**
	 * Reference fields are resolved through entityValue, which declares DataNotFoundException.
	 * That exception passes straight on to the caller, so every entity-typed getter here must be
	 * handled by the caller.
	 */
	public Entity getModuleHead() throws DataNotFoundException {
		return data.entityValue( "ModuleHead" );
	}
	public void setModuleHead( Entity value ){
		data.setValue( "ModuleHead", value ); 
	}


	public boolean getNull_ModuleHead(){
		return data.getNull( "ModuleHead" );
	}
	public void setNull_ModuleHead(){ 
		data.setNull( "ModuleHead" ); 
	}


	public String getName(){
		return data.stringValue( "Name" );
	}
	public void setName( String value ){
		data.setValue( "Name", value ); 
	}


	public boolean getNull_Name(){
		return data.getNull( "Name" );
	}
	public void setNull_Name(){ 
		data.setNull( "Name" ); 
	}


	public String getNameLong(){
		return data.stringValue( "NameLong" );
	}
	public void setNameLong( String value ){
		data.setValue( "NameLong", value ); 
	}


	public boolean getNull_NameLong(){
		return data.getNull( "NameLong" );
	}
	public void setNull_NameLong(){ 
		data.setNull( "NameLong" ); 
	}


	public String getDescription(){
		return data.stringValue( "Description" );
	}
	public void setDescription( String value ){
		data.setValue( "Description", value ); 
	}


	public boolean getNull_Description(){
		return data.getNull( "Description" );
	}
	public void setNull_Description(){ 
		data.setNull( "Description" ); 
	}


	public String getDescription2(){
		return data.stringValue( "Description2" );
	}
	public void setDescription2( String value ){
		data.setValue( "Description2", value ); 
	}


	public boolean getNull_Description2(){
		return data.getNull( "Description2" );
	}
	public void setNull_Description2(){ 
		data.setNull( "Description2" ); 
	}


	public String getDescription3(){
		return data.stringValue( "Description3" );
	}
	public void setDescription3( String value ){
		data.setValue( "Description3", value ); 
	}


	public boolean getNull_Description3(){
		return data.getNull( "Description3" );
	}
	public void setNull_Description3(){ 
		data.setNull( "Description3" ); 
	}


	public String getDescription4(){
		return data.stringValue( "Description4" );
	}
	public void setDescription4( String value ){
		data.setValue( "Description4", value ); 
	}


	public boolean getNull_Description4(){
		return data.getNull( "Description4" );
	}
	public void setNull_Description4(){ 
		data.setNull( "Description4" ); 
	}


	public String getCustomerDescription(){
		return data.stringValue( "CustomerDescription" );
	}
	public void setCustomerDescription( String value ){
		data.setValue( "CustomerDescription", value ); 
	}


	public boolean getNull_CustomerDescription(){
		return data.getNull( "CustomerDescription" );
	}
	public void setNull_CustomerDescription(){ 
		data.setNull( "CustomerDescription" ); 
	}


	/**
	 * Read as a primitive boolean, so an unset flag and false look the same here; getNull_IsPublic
	 * tells them apart.
	 */
	public boolean getIsPublic(){
		return data.booleanValue( "IsPublic" );
	}
	public void setIsPublic( boolean value ){
		data.setValue( "IsPublic", value ); 
	}


	public boolean getNull_IsPublic(){
		return data.getNull( "IsPublic" );
	}
	public void setNull_IsPublic(){ 
		data.setNull( "IsPublic" ); 
	}


	/**
	 * IsPublic2 is a separate String field. Nothing in this class keeps it in step with the
	 * boolean IsPublic above.
	 */
	public String getIsPublic2(){
		return data.stringValue( "IsPublic2" );
	}
	public void setIsPublic2( String value ){
		data.setValue( "IsPublic2", value ); 
	}


	public boolean getNull_IsPublic2(){
		return data.getNull( "IsPublic2" );
	}
	public void setNull_IsPublic2(){ 
		data.setNull( "IsPublic2" ); 
	}


	public String getKeyword(){
		return data.stringValue( "Keyword" );
	}
	public void setKeyword( String value ){
		data.setValue( "Keyword", value ); 
	}


	public boolean getNull_Keyword(){
		return data.getNull( "Keyword" );
	}
	public void setNull_Keyword(){ 
		data.setNull( "Keyword" ); 
	}


	/**
	 * Keywords is its own collection field, independent of the single Keyword string. The raw
	 * Collection carries no element type, so callers cast elements themselves.
	 */
	public java.util.Collection getKeywords(){
		return data.collectionValue( "Keywords" );
	}
	public void setKeywords( java.util.Collection value ){
		data.setValue( "Keywords", value ); 
	}


	public boolean getNull_Keywords(){
		return data.getNull( "Keywords" );
	}
	public void setNull_Keywords(){ 
		data.setNull( "Keywords" ); 
	}


	public String getType(){
		return data.stringValue( "Type" );
	}
	public void setType( String value ){
		data.setValue( "Type", value ); 
	}


	public boolean getNull_Type(){
		return data.getNull( "Type" );
	}
	public void setNull_Type(){ 
		data.setNull( "Type" ); 
	}


	public Entity getFoundBy() throws DataNotFoundException {
		return data.entityValue( "FoundBy" );
	}
	public void setFoundBy( Entity value ){
		data.setValue( "FoundBy", value ); 
	}


	public boolean getNull_FoundBy(){
		return data.getNull( "FoundBy" );
	}
	public void setNull_FoundBy(){ 
		data.setNull( "FoundBy" ); 
	}


	/**
	 * FoundDate is read with dateValue, as are all the date fields in this class.
	 */
	public java.util.Date getFoundDate(){
		return data.dateValue( "FoundDate" );
	}
	public void setFoundDate( java.util.Date value ){
		data.setValue( "FoundDate", value ); 
	}


	public boolean getNull_FoundDate(){
		return data.getNull( "FoundDate" );
	}
	public void setNull_FoundDate(){ 
		data.setNull( "FoundDate" ); 
	}


	public String getSeverity(){
		return data.stringValue( "Severity" );
	}
	public void setSeverity( String value ){
		data.setValue( "Severity", value ); 
	}


	public boolean getNull_Severity(){
		return data.getNull( "Severity" );
	}
	public void setNull_Severity(){ 
		data.setNull( "Severity" ); 
	}


	public String getStatus(){
		return data.stringValue( "Status" );
	}
	public void setStatus( String value ){
		data.setValue( "Status", value ); 
	}


	public boolean getNull_Status(){
		return data.getNull( "Status" );
	}
	public void setNull_Status(){ 
		data.setNull( "Status" ); 
	}


	public java.util.Date getFoundVersionDate(){
		return data.dateValue( "FoundVersionDate" );
	}
	public void setFoundVersionDate( java.util.Date value ){
		data.setValue( "FoundVersionDate", value ); 
	}


	public boolean getNull_FoundVersionDate(){
		return data.getNull( "FoundVersionDate" );
	}
	public void setNull_FoundVersionDate(){ 
		data.setNull( "FoundVersionDate" ); 
	}


	/**
	 * FoundVersion holds a referenced entity while FoundVersionDate is a separate date field.
	 * Setting one never updates the other, and the same holds for the FirstOccurrence and Fixed
	 * pairs.
	 */
	public Entity getFoundVersion() throws DataNotFoundException {
		return data.entityValue( "FoundVersion" );
	}
	public void setFoundVersion( Entity value ){
		data.setValue( "FoundVersion", value ); 
	}


	public boolean getNull_FoundVersion(){
		return data.getNull( "FoundVersion" );
	}
	public void setNull_FoundVersion(){ 
		data.setNull( "FoundVersion" ); 
	}


	public java.util.Date getFirstOccurrenceVersionDate(){
		return data.dateValue( "FirstOccurrenceVersionDate" );
	}
	public void setFirstOccurrenceVersionDate( java.util.Date value ){
		data.setValue( "FirstOccurrenceVersionDate", value ); 
	}


	public boolean getNull_FirstOccurrenceVersionDate(){
		return data.getNull( "FirstOccurrenceVersionDate" );
	}
	public void setNull_FirstOccurrenceVersionDate(){ 
		data.setNull( "FirstOccurrenceVersionDate" ); 
	}


	public Entity getFirstOccurrenceVersion() throws DataNotFoundException {
		return data.entityValue( "FirstOccurrenceVersion" );
	}
	public void setFirstOccurrenceVersion( Entity value ){
		data.setValue( "FirstOccurrenceVersion", value ); 
	}


	public boolean getNull_FirstOccurrenceVersion(){
		return data.getNull( "FirstOccurrenceVersion" );
	}
	public void setNull_FirstOccurrenceVersion(){ 
		data.setNull( "FirstOccurrenceVersion" ); 
	}


	public java.util.Date getFixedVersionDate(){
		return data.dateValue( "FixedVersionDate" );
	}
	public void setFixedVersionDate( java.util.Date value ){
		data.setValue( "FixedVersionDate", value ); 
	}


	public boolean getNull_FixedVersionDate(){
		return data.getNull( "FixedVersionDate" );
	}
	public void setNull_FixedVersionDate(){ 
		data.setNull( "FixedVersionDate" ); 
	}


	public Entity getFixedVersion() throws DataNotFoundException {
		return data.entityValue( "FixedVersion" );
	}
	public void setFixedVersion( Entity value ){
		data.setValue( "FixedVersion", value ); 
	}


	public boolean getNull_FixedVersion(){
		return data.getNull( "FixedVersion" );
	}
	public void setNull_FixedVersion(){ 
		data.setNull( "FixedVersion" ); 
	}


	/**
	 * Developers is a collection field that is independent of the single Employee stored under
	 * Developer further down.
	 */
	public java.util.Collection getDevelopers(){
		return data.collectionValue( "Developers" );
	}
	public void setDevelopers( java.util.Collection value ){
		data.setValue( "Developers", value ); 
	}


	public boolean getNull_Developers(){
		return data.getNull( "Developers" );
	}
	public void setNull_Developers(){ 
		data.setNull( "Developers" ); 
	}


	public java.util.Collection getTesters(){
		return data.collectionValue( "Testers" );
	}
	public void setTesters( java.util.Collection value ){
		data.setValue( "Testers", value ); 
	}


	public boolean getNull_Testers(){
		return data.getNull( "Testers" );
	}
	public void setNull_Testers(){ 
		data.setNull( "Testers" ); 
	}


	public java.util.Collection getDesigners(){
		// A record without a Designers field yields DEFAULT_Designers instead of failing. For
		// example, a ticket loaded from a source that never had this field returns the default
		// collection here.
		if( data.has( "Designers" ) ){
			return data.collectionValue( "Designers" );
		}
		return DEFAULT_Designers; 
	}
	public void setDesigners( java.util.Collection value ){
		// Writes are allowed only when the field already exists, so this setter never adds
		// Designers to a record. Otherwise it throws a RuntimeException whose message includes
		// getCaption(true) to identify the ticket.
		if( data.has( "Designers" ) ){
			data.setValue( "Designers", value ); 
		} else {
			throw new RuntimeException( "Cannot set value in field 'Designers'." +
				"Field does not exist in '" + getCaption( true ) + "'" );
		}
	}


	public boolean getNull_Designers(){
		// A missing Designers field counts as null, which matches getDesigners falling back to the
		// default.
		if( data.has( "Designers" ) ){
			return data.getNull( "Designers" );
		}
		return true; 
	}
	public void setNull_Designers(){ 
		data.setNull( "Designers" ); 
	}


	public Employee getDeveloper() throws DataNotFoundException {
		// The stored reference is cast to Employee, so a Developer field that points to any other
		// entity type throws ClassCastException here.
		return (Employee) data.entityValue( "Developer" );
	}
	public void setDeveloper( Employee value ){
		// The parameter type limits this setter to Employee values, while the raw collection
		// setters above accept any elements.
		data.setValue( "Developer", value ); 
	}


	public boolean getNull_Developer(){
		return data.getNull( "Developer" );
	}
	public void setNull_Developer(){ 
		data.setNull( "Developer" ); 
	}


	public Employee getTester() throws DataNotFoundException {
		return (Employee) data.entityValue( "Tester" );
	}
	public void setTester( Employee value ){
		data.setValue( "Tester", value ); 
	}


	public boolean getNull_Tester(){
		return data.getNull( "Tester" );
	}
	public void setNull_Tester(){ 
		data.setNull( "Tester" ); 
	}


	public double getEstimatedEffort(){
		// Returned as a primitive double, so an unset effort cannot be seen from this value alone;
		// check getNull_EstimatedEffort first.
		return data.doubleValue( "EstimatedEffort" );
	}
	public void setEstimatedEffort( double value ){
		data.setValue( "EstimatedEffort", value ); 
	}


	public boolean getNull_EstimatedEffort(){
		return data.getNull( "EstimatedEffort" );
	}
	public void setNull_EstimatedEffort(){ 
		data.setNull( "EstimatedEffort" ); 
	}


	public double getEstimatedCosts(){
		// Costs follow the same primitive-double rule as EstimatedEffort. Neither value is derived
		// from the other.
		return data.doubleValue( "EstimatedCosts" );
	}
	public void setEstimatedCosts( double value ){
		data.setValue( "EstimatedCosts", value ); 
	}


	public boolean getNull_EstimatedCosts(){
		return data.getNull( "EstimatedCosts" );
	}
	public void setNull_EstimatedCosts(){ 
		data.setNull( "EstimatedCosts" ); 
	}


	public String getBenefit(){
		return data.stringValue( "Benefit" );
	}
	public void setBenefit( String value ){
		data.setValue( "Benefit", value ); 
	}


	public boolean getNull_Benefit(){
		return data.getNull( "Benefit" );
	}
	public void setNull_Benefit(){ 
		data.setNull( "Benefit" ); 
	}


	public java.util.Collection getProjects(){
		return data.collectionValue( "Projects" );
	}
	public void setProjects( java.util.Collection value ){
		data.setValue( "Projects", value ); 
	}


	public boolean getNull_Projects(){
		return data.getNull( "Projects" );
	}
	public void setNull_Projects(){ 
		data.setNull( "Projects" ); 
	}


	public java.util.Collection getJobs(){
		return data.collectionValue( "Jobs" );
	}
	public void setJobs( java.util.Collection value ){
		data.setValue( "Jobs", value ); 
	}


	public boolean getNull_Jobs(){
		return data.getNull( "Jobs" );
	}
	public void setNull_Jobs(){ 
		data.setNull( "Jobs" ); 
	}


	public java.util.Collection getRelatedTickets(){
		return data.collectionValue( "RelatedTickets" );
	}
	public void setRelatedTickets( java.util.Collection value ){
		data.setValue( "RelatedTickets", value ); 
	}


	public boolean getNull_RelatedTickets(){
		return data.getNull( "RelatedTickets" );
	}
	public void setNull_RelatedTickets(){ 
		data.setNull( "RelatedTickets" ); 
	}


	public boolean getIsStandardFeature(){
		return data.booleanValue( "IsStandardFeature" );
	}
	public void setIsStandardFeature( boolean value ){
		data.setValue( "IsStandardFeature", value ); 
	}


	public boolean getNull_IsStandardFeature(){
		return data.getNull( "IsStandardFeature" );
	}
	public void setNull_IsStandardFeature(){ 
		data.setNull( "IsStandardFeature" ); 
	}


	public Customer getCustomer() throws DataNotFoundException {
		// Casts to Customer, so a reference to another entity type throws ClassCastException.
		return (Customer) data.entityValue( "Customer" );
	}
	public void setCustomer( Customer value ){
		data.setValue( "Customer", value ); 
	}


	public boolean getNull_Customer(){
		return data.getNull( "Customer" );
	}
	public void setNull_Customer(){ 
		data.setNull( "Customer" ); 
	}


	public java.util.Date getScheduledFrom(){
		// ScheduledFrom and ScheduledTo are stored independently. Nothing here checks that the
		// start comes before the end.
		return data.dateValue( "ScheduledFrom" );
	}
	public void setScheduledFrom( java.util.Date value ){
		data.setValue( "ScheduledFrom", value ); 
	}


	public boolean getNull_ScheduledFrom(){
		return data.getNull( "ScheduledFrom" );
	}
	public void setNull_ScheduledFrom(){ 
		data.setNull( "ScheduledFrom" ); 
	}


	public java.util.Date getScheduledTo(){
		return data.dateValue( "ScheduledTo" );
	}
	public void setScheduledTo( java.util.Date value ){
		data.setValue( "ScheduledTo", value ); 
	}


	public boolean getNull_ScheduledTo(){
		return data.getNull( "ScheduledTo" );
	}
	public void setNull_ScheduledTo(){ 
		data.setNull( "ScheduledTo" ); 
	}



}
