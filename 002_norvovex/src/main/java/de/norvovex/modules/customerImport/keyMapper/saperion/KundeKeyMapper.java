/*
 * Key mapper that finds the existing default-datastore customer matching an imported customer
 * record. It first filters the supplied collection by import number, and only if that does not
 * give exactly one document does it fall back to the combined name plus city. The query type comes
 * from the custom datastore's template mapping for the record's type.
 */
package de.norvovex.modules.customerImport.keyMapper.saperion;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMappingException;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

public class KundeKeyMapper extends BaseTemplateKeyMapper {

	public KundeKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore)
	{
		super(defaultDatastore, customDatastore);
	}
	
	@Override
	public Document identifyDefaultDSDocument(Document kunde, CollectionDocument customers) throws TemplateKeyMappingException 
	{
		// Get mapping for document type
		String defaultDSType = null;
		
		
		try 
		{
			defaultDSType = customDatastore.getTemplateMappingProcessor().getMappingEntity(kunde.getType(), true).getDefaultDSTemplateName();
		} catch (TemplateMappingProcessorException e) 
		{
			error("No corresponding document type: " + kunde.toString());
			return null;
		}
		Query q = new Query();
		q.setDocumentType(defaultDSType);
		// A unique ImportNummer hit ends the search; zero or several hits fall through to the name
		// and city match.
		q.add(Query.exp("ImportNummer", "=", new Value(kunde.getValue("Nummer"))));

		CollectionDocument result = customers.filterDocuments2(q);
		
		if (result.getDocumentCount() == 1)
		{
			return result.getDocument(0);
		}
		else
		{
			// Check if all document keys are delivered
			if (kunde.get("Name").isNull() || kunde.get("Stadt").isNull() || kunde.stringValue("Name").trim().length() == 0 || kunde.stringValue("Stadt").trim().length() == 0)
				error("Unable to build default datastore query document: Missing document key property: Name or Stadt");
	
			String name = kunde.stringValue("Name").trim();
			
			// Name2 is appended after a space, so Name "Meyer" with Name2 "Bau" is matched as
			// Customer1 "Meyer Bau".
			if (!(kunde.get("Name2").isNull()))
			{
				name = name + " " + kunde.stringValue("Name2").trim();
			}
			
			String stadt = kunde.stringValue("Stadt").trim();

			q = new Query();
			q.setDocumentType(defaultDSType);
			QueryExpression q1 = Query.exp("Customer1", "=", new Value(name));
			QueryExpression q2 = Query.exp("City", "=", new Value(stadt));

			q.add(Query.and(q1, q2));
			
			result = customers.filterDocuments2(q);

			// Both Customer1 and City must match exactly, and any result other than a single
			// document yields null.
			return (result.getDocumentCount() != 1) ? null : result.getDocument(0);
		}	
	}

}
