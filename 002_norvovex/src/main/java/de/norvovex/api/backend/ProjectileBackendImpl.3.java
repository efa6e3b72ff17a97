package de.norvovex.api.backend;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.bsm.api.rest.ValidityReply;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.bean.BeanAccessControl;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.project.Occupation;
import de.norvovex.api.project.OccupationBean;
import de.norvovex.api.project.OccupationFilter;
import de.norvovex.api.tracking.Absence;
import de.norvovex.api.tracking.AbsenceApplication;
import de.norvovex.api.tracking.AbsenceBean;
import de.norvovex.api.tracking.AbsenceFilter;
import de.norvovex.api.tracking.Drive;
import de.norvovex.api.tracking.DriveBean;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.absence.application.AbsenceApplicationManager;
import de.norvovex.tracking.absence.application.AbsenceApplicationReply;
import de.norvovex.tracking.absence.application.AbsenceApplicationRequest;
import de.norvovex.tracking_2.JobAccessProvider;
import de.norvovex.tracking_2.PresenceAccessProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the ProjectileBackend
 *
 */
public class ProjectileBackendImpl
	implements ProjectileBackend {


	private Projectile projectile;


	@Override
	public EntityReply<Drive> updateDrive( String id, Drive entity ) {
		return updateAndSave( "Drive", id, entity, Drive.class,
			new DriveBean(), new DriveBean() );
	}


	@Override
	public Reply<?> deleteDrive( String id ) {
		return delete( "Drive", id );
	}


	@Override
	public EntityReply<Drive> getDrive( String id, List<String> bsmExtraFields ) {
		return read( "Drive", id, new DriveBean(), Drive.class, bsmExtraFields );
	}


	@Override
	public EntityReply<Occupation> getOccupation( String occupationId, List<String> bsmExtraFields ) {
		return read( "Occupation", occupationId,
			new OccupationBean(), Occupation.class, bsmExtraFields );
	}


	@Override
	public Reply<Occupation> listOccupations( OccupationFilter filter, List<String> bsmExtraFields ) {
		Reply<Occupation> result = new Reply<>( Occupation.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Occupation" );

		Application application = projectile.getApplication();

		for( Document document : application.perform( query ) ) {
			OccupationBean occupation = new OccupationBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			occupation.fromDocument( document, bsmExtraFields, accessControl );
			result.add( occupation );
		}

		return result;
	}


	/**
	 * Creates a new document (or a child of the parent document) and copies the entity into it.
	 * 
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	private <T> Document createAndCopy(
			Application application,
			String datastoreName,
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			boolean checkCreatable,
			Document parentDocument,
			String parentField
			) throws IllegalAccessException, InvocationTargetException {
		Document document = create( application, datastoreName, documentType, checkCreatable, parentDocument, parentField );
		copy( document, entity, inputBean );
		return document;
	}


	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> Document create(
			Application application,
			String datastoreName,
			String documentType,
			boolean checkCreatable,
			Document parentDocument,
			String parentField
			) throws IllegalAccessException, InvocationTargetException {
		Document document = null;

		if( parentDocument != null && J.notEmpty( parentField ) ) {
			document = parentDocument.createNew( parentField );
		} else {
			if( checkCreatable && !AccessUtils.isCreatable( application, datastoreName, documentType ) ) {
				throw new BsmRuntimeException( Phrase.noAccessTo( "CREATE" ).append( Loc.name( documentType ) ) );
			}
			document = application.create( datastoreName, documentType );
		}

		return document;
	}


	private <T> void copy(
			Document document,
			T entity,
			EntityBean<T> inputBean
			) throws IllegalAccessException, InvocationTargetException {
		inputBean.fromBean( entity );
		BeanAccessControl writeAccessControl = new DocumentBeanAccess( document, true );
		inputBean.toDocument( document, writeAccessControl );
	}


	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> EntityReply<T> insert(
			Application application,
			Document document,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean ) {
		try {
			checkDocumentLinks( document, false );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>(
				StatusCode.VALIDITY_ERROR,
				Phrase.notFound( ex.getDocumentLink() ).toString( getTranslator() )
			);
		}

		try {
			if( document.save( false ) ) {
				document = application.load( document.createDocumentLink() );
				DocumentBeanAccess readAccessControl = new DocumentBeanAccess( document, false );
				Map<String, String> bsmExtraFieldsMap = (Map<String, String>) inputBean.get( "bsmExtraFields" );
				List<String> bsmExtraFields = null;
				if( bsmExtraFieldsMap != null ) {
					bsmExtraFields = new ArrayList<>( bsmExtraFieldsMap.keySet() );
				}

				outputBean.fromDocument( document, bsmExtraFields, readAccessControl );
				return new EntityReply( (Class) entityClass, (Object) outputBean );
			} else {
				DocumentValidity validity = document.getValidity();
				return new EntityReply( (Reply) new ValidityReply( validity, new NullTranslator() ) );
			}
		} catch( BeanAccessException ex ) {
			return new EntityReply<>( StatusCode.ACCESS_DENIED, ex.toString( application ) );
		} catch( RuntimeException ex ) {
			Throwable root = ExceptionUtils.getRootCause( ex );
			if( root != null && root instanceof DataNotFoundException ) {
				DataNotFoundException dex = (DataNotFoundException) root;
				return Reply.notFound( dex.getLocalizedMessage( null ) );
			}
			throw ex;
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	private void checkDocumentLinks( Document document, boolean checkChangedOnly ) throws DataNotFoundException {
		Value thisLink = new Value( new DocumentLink( document ) );
		for( int i = 0; i < document.size(); i++ ) {
			DocumentField field = document.getField( i );
			Value value = document.getValue( i );
			boolean check = checkChangedOnly ? value.hasChanged() : true;
			if( J.notNull( value ) && !thisLink.equals( value ) && check ) {
				// 8: document link, 7: collection
				if( field.getType() == 8 ) {
					checkDocumentLink( value.documentLinkValue() );
				} else if( field.getType() == 7 ) {
					for( Value entry : value.collectionValue() ) {
						if( J.notNull( entry ) ) {
							if( entry.getType() == 8 ) {
								checkDocumentLink( entry.documentLinkValue() );
							}
						}
					}
				}
			}

		}
	}


	private void checkDocumentLink( DocumentLink documentLink )
			throws DataNotFoundException {
		Application application = projectile.getApplication();
		application.load( documentLink );
	}


	private <T> EntityReply<T> createAndSave(
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean,
			boolean checkCreatable ) {
		return createAndSave( "Default", documentType, entity, entityClass, inputBean, outputBean, checkCreatable );
	}


	private <T> EntityReply<T> createAndSave(
			String datastore,
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean,
			boolean checkCreatable ) {
		return createAndSave( datastore, documentType, entity, entityClass, inputBean, outputBean, null, null, checkCreatable );
	}


	private <T> EntityReply<T> createAndSave(
			String datastoreName,
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean,
			Document parentDocument,
			String parentField,
			boolean checkCreatable ) {
		Application application = projectile.getApplication();
		try {
			Document document = createAndCopy( application, datastoreName, documentType, entity, entityClass, inputBean,
				checkCreatable, parentDocument, parentField );
			return insert( application, document, entity, entityClass, inputBean, outputBean );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	private <T> EntityReply<T> read(
			String documentType,
			String id,
			T bean,
			Class<?> entityClass,
			List<String> bsmExtraFields ) {
		return read( "Default", documentType, id, bean, entityClass, bsmExtraFields );
	}


	private <T> EntityReply<T> read(
			String datastoreName,
			String documentType,
			String id,
			T bean,
			Class<?> entityClass,
			List<String> bsmExtraFields ) {
		DocumentLink link = new DocumentLink( datastoreName, documentType, new Value( id ) );
		return read( link, bean, entityClass, bsmExtraFields );
	}


	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> EntityReply<T> read(
			DocumentLink link,
			T bean,
			Class<?> entityClass,
			List<String> bsmExtraFields ) {
		try {
			Document document = projectile.getApplication().getDocument( link );
			// access below 2 means no read access
			if( document.getAccess() < 2 ) {
				return new EntityReply<>( Reply.notFound( link.getType() + ": " + link.getId() ) );
			}
			EntityBean<T> entityBean = (EntityBean<T>) bean;
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entityBean.fromDocument( document, bsmExtraFields, accessControl );
			return new EntityReply( (Class) entityClass, (Object) entityBean );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>( Reply.notFound( link.getType() + ": " + link.getId() ) );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}


	private <T> Document update(
			Application application,
			String documentType,
			String id,
			T enity,
			Class<?> entityClass,
			EntityBean<T> inputBean ) throws DataNotFoundException,
	AccessException, IllegalAccessException, InvocationTargetException {
		return update( application, "Default", documentType, id, enity, entityClass, inputBean );
	}


	private <T> Document update(
			Application application,
			String datastoreName,
			String documentType,
			String id,
			T enity,
			Class<?> entityClass,
			EntityBean<T> inputBean ) throws DataNotFoundException,
	AccessException, IllegalAccessException, InvocationTargetException {
		DocumentLink link = new DocumentLink( datastoreName, documentType, new Value( id ) );
		return update( application, link, enity, entityClass, inputBean );
	}


	private <T> Document update(
			Application application,
			DocumentLink link,
			T enity,
			Class<?> entityClass,
			EntityBean<T> inputBean ) throws DataNotFoundException,
	AccessException, IllegalAccessException, InvocationTargetException {
		Document document = application.getDocument( link );
		BeanAccessControl writeAccessControl = new DocumentBeanAccess( document, true );
		if( enity instanceof EntityBean ) {
			((EntityBean<?>) enity).toDocument( document, writeAccessControl );
		} else {
			inputBean.fromBean( enity );
			inputBean.toDocument( document, writeAccessControl );
		}
		return document;
	}


	private <T> EntityReply<T> updateAndSave(
			String documentType,
			String id,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean ) {
		return updateAndSave( "Default", documentType, id, entity, entityClass, inputBean, outputBean );
	}


	private <T> EntityReply<T> updateAndSave(
			String datastoreName,
			String documentType,
			String id,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean ) {
		Application application = projectile.getApplication();
		try {
			Document document = update( application, datastoreName, documentType, id, entity, entityClass, inputBean );
			return save( application, document, entity, entityClass, inputBean, outputBean );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>( Reply.notFound( documentType + ": " + id ) );
		} catch( BeanAccessException ex ) {
			return new EntityReply<>( ex, application );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> EntityReply<T> save(
			Application application,
			Document document,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean
			) {
		try {
			checkDocumentLinks( document, true );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>(
				StatusCode.VALIDITY_ERROR,
				Phrase.notFound( ex.getDocumentLink() ).toString( getTranslator() )
			);
		}

		try {
			if( document.save( false ) ) {
				document = application.load( document.createDocumentLink() );
				DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
				Map<String, String> bsmExtraFieldsMap = (Map<String, String>) inputBean.get( "bsmExtraFields" );
				List<String> bsmExtraFields = null;
				if( bsmExtraFieldsMap != null ) {
					bsmExtraFields = new ArrayList<>( bsmExtraFieldsMap.keySet() );
				}

				outputBean.fromDocument( document, bsmExtraFields, accessControl );
				return new EntityReply( (Class) entityClass, (Object) outputBean );
			} else {
				DocumentValidity validity = document.getValidity();
				return new EntityReply( (Reply) new ValidityReply( validity, new NullTranslator() ) );
			}
		} catch( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}


	private Reply<?> delete( String documentType, String id ) {
		return this.delete( "Default", documentType, id );
	}


	private Reply<?> delete( String datastore, String documentType, String id ) {
		DocumentLink link = new DocumentLink( datastore, documentType, new Value( id ) );
		return delete( link );
	}


	private Reply<?> delete( DocumentLink link ) {
		Application application = projectile.getApplication();

		try {
			Document document = application.getDocument( link );
			ArchiveManager archive = ArchiveManagerContainer.getInstance( application )
					.getDefault( "Default", link.getDocumentType() );
			String archiveName = archive == null ? null : archive.getName();
			boolean success = document.delete( archiveName );
			if( success ) {
				return new Reply<>( StatusCode.OK, "Document was deleted" );
			} else {
				return new Reply<>( StatusCode.SYSTEM_ERROR, "Document cannot be deleted" );
			}
		} catch( AccessException ex ) {
			return new EntityReply<>( StatusCode.ACCESS_DENIED, ex.getLocalizedMessage( application ) );
		} catch( DataNotFoundException ex ) {
			return Reply.notFound( Loc.name( "Document" ).append( "'" + link + "'" ).toString( application ) );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	@Override
	public Reply<Absence> listAbsences( AbsenceFilter filter, List<String> bsmExtraFields ) {
		Application application = projectile.getApplication();
		Document employee;
		if( filter.getShowMine() ) {
			employee = projectile.getEmployee();
		} else {
			try {
				employee = application.getDocument( new DocumentLink( "Default", "Employee", new Value( filter.getEmployeeId() ) ) );
			} catch( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		Query query = Query.create( false, "WorkingTime" );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		query.add( Query.exp( "Employee", "=", Value.create( employee.createDocumentLink() ) ) );

		ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType( ProjectWorkflowConfig.class );

		List<QueryExpression> expressions = new ArrayList<>();
		for( Object presenceType : projectWorkflowConfig.getRelevantAbsences() ) {
			expressions.add( Query.exp( "Presence", "=", new Value( "" + presenceType ) ) );
		}

		query.add( Query.or( expressions ) );

		if( filter.getStartDate() != null ) {
			query.add( Query.exp( "Date", ">=", Value.create( new DateTime( filter.getStartDate() ) ) ) );
		}

		if( filter.getEndDate() != null ) {
			query.add( Query.exp( "Date", "<=", Value.create( new DateTime( filter.getEndDate() ) ) ) );
		}

		Reply<Absence> result = new Reply<>( Absence.class, filter.getMaxEntryCount() );

		for( Document document : application.perform( query ) ) {
			AbsenceBean absence = new AbsenceBean( document );

			result.add( absence );
		}

		return result;
	}


	@Override
	public EntityReply<Absence> getAbsence( String id, List<String> bsmExtraFields ) {
		AbsenceBean absence = new AbsenceBean();
		AbsenceBean.parseId( id, absence );

		Value[] keys = new Value[3];
		keys[0] = new Value( new DocumentLink( "Default", "Employee", new Value( absence.getEmployee() ) ) );
		keys[1] = new Value( absence.getDate() );
		keys[2] = new Value( absence.getAbsenceType() );

		DocumentLink link = new DocumentLink( "Default", "WorkingTime", keys );

		try {
			Document document = projectile.getApplication().getDocument( link );

			absence = new AbsenceBean( document );

			return new EntityReply<>( Absence.class, absence );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}


	class PresenceAccessProviderDummy
			implements PresenceAccessProvider {

		@Override
		public int getPresenceAccess() {
			return 9;
		}


		@Override
		public boolean checkAllowTrackingOfPresence( String presence ) {
			return true;
		}
	}

	
	class JobAccessProviderDummy
			implements JobAccessProvider {

		@Override
		public int getJobAccess( String jobName ) {
			return -1;
		}


		@Override
		public boolean jobExists( String jobName, String parent ) {
			return false;
		}


		@Override
		public int getJobIndexInternal( String absenceJobName ) {
			return 0;
		}


		@Override
		public Document getJobInternal( int tmpJobIndex ) {
			return null;
		}


		@Override
		public boolean isJobClosed( String jobName, DateTime periodDay ) {
			return true;
		}
	}


	@Override
	public Reply<AbsenceApplication> createAbsenceApplication( AbsenceApplication absenceApplication ) {
		Application application = projectile.getApplication();

		AbsenceApplicationRequest request = new AbsenceApplicationRequest();

		try {
			request.absenceType = WorkingTimeType.forName( absenceApplication.getAbsenceType() );
			request.comment = absenceApplication.getComment();

			Document employeeDocument = null;
			if( J.isNull( absenceApplication.getEmployee() ) ) {
				employeeDocument = projectile.getUser();
			} else {
				employeeDocument
					= application.load( new DocumentLink( "Default", "Employee", new Value( absenceApplication.getEmployee() ) ) );
			}

			request.employee = new EmployeeDocument( employeeDocument );

			PureDate start = absenceApplication.getStartDate();
			if( J.notNull( start ) ) {
				request.start = new DateTime( start );
			}
			PureDate end = absenceApplication.getEndDate();
			if( J.notNull( end ) ) {
				request.end = new DateTime( end );
			}

			request.jobAccessProvider = new JobAccessProviderDummy();
			request.presenceAccessProvider = new PresenceAccessProviderDummy();

			request.afterStart = new AfterWorkflowStart() {
				@Override
				public void wasStarted() {
				}


				public void wasCancelled() {
				}
			};
		} catch( ClassNotFoundException ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, ex.getMessage() );
		} catch( DataNotFoundException ex ) {
			return Reply.notFound( "Employee " + absenceApplication.getEmployee() );
		}

		AbsenceApplicationReply absenceApplicationReply = null;
		if( absenceApplication.getIsDeleteRequest() ) {
			absenceApplicationReply = AbsenceApplicationManager.removeAbsenceStep1( request, projectile );
			if( absenceApplicationReply.ok ) {
				if( absenceApplicationReply.workflow ) {
					AbsenceApplicationManager.removeAbsenceStep2_withWorkflow( request, projectile );
				} else {
					AbsenceApplicationManager.removeAbsenceStep2_noWorkflow( request, projectile );
				}
			}
		}

		else {
			absenceApplicationReply = AbsenceApplicationManager.applyForAbsenceStep1( request, projectile );
			if( absenceApplicationReply.ok ) {
				absenceApplicationReply = AbsenceApplicationManager.applyForAbsenceStep2( request, projectile );
			}
		}

		Reply<AbsenceApplication> reply = new Reply<>( AbsenceApplication.class, Integer.valueOf( -1 ) );
		if( !absenceApplicationReply.ok ) {
			reply.setStatusCode( StatusCode.SYSTEM_ERROR );
		}

		if( absenceApplicationReply.message != null ) {
			reply.setMessage( absenceApplicationReply.message.toString( application ) );
		}

		if( absenceApplicationReply.getLog() != null ) {
			StringList longMessage = new StringList( "\n" );
			for( LogMessage message : absenceApplicationReply.getLog() ) {
				longMessage.add( message.toString( application ) );
			}

			reply.setLongMessage( longMessage.toString() );
		}

		return reply;
	}
}
