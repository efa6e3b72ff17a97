/*
 * Key mapper that finds which existing default-datastore contact corresponds to an imported
 * contact-person record. identifyDefaultDSDocument narrows a supplied collection step by step:
 * first by import number, then by the full name, then by last name plus first names; a step wins
 * only when it yields exactly one document. Each query is typed with the default-datastore
 * template that the custom datastore's mapping assigns to the incoming document's type.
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

public class AnsprechpartnerKeyMapper extends BaseTemplateKeyMapper 
{
	public AnsprechpartnerKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore)
	{
		super(defaultDatastore, customDatastore);
	}

	@Override
	public Document buildDefaultDSQueryDocument(Document ansprechpartner) throws TemplateKeyMappingException 
	{
		notImplemented();
		String defaultDSType = null;
		// Check if all document keys are delivered
		if (ansprechpartner.get("Nummer").isNull())
			error("Unable to build default datastore query document: Missing document key property: Uid");

		// Get mapping for document type
		try 
		{
			defaultDSType = customDatastore.getTemplateMappingProcessor().getMappingEntity(ansprechpartner.getType(), true).getDefaultDSTemplateName();
		} catch (TemplateMappingProcessorException e) 
		{
			error("No corresponding document type for " + ansprechpartner.toString());
		}
		
		// Create query document
		Document qDoc = defaultDatastore.getApplication().getTemplate(defaultDatastore, defaultDSType).createQuietly(defaultDatastore.getApplication(), defaultDatastore);

		qDoc.setValue("Active", new Value((byte) 3));
		return null;
	}


	@Override
	public Document buildCustomDSQueryDocument(Document employeeDoc) throws TemplateKeyMappingException 
	{
		notImplemented();
		
		if (employeeDoc.get("Login").isNull())
			error("Unable to build default datastore query document: Missing document key property: Login");
		
		return null;
	}

	@Override
	public Document identifyDefaultDSDocument(Document ansprechpartner,
			CollectionDocument contacts) throws TemplateKeyMappingException 
	{
		// Get mapping for document type
		String defaultDSType = null;
		
		try 
		{
			// The mapping lookup gives the default-datastore template name used to type every
			// query below; without a mapping the method reports an error and returns null.
			defaultDSType = customDatastore.getTemplateMappingProcessor().getMappingEntity(ansprechpartner.getType(), true).getDefaultDSTemplateName();
		} catch (TemplateMappingProcessorException e) 
		{
			error("No corresponding document type: " + ansprechpartner.toString());
			return null;
		}
		Query q = new Query();
		q.setDocumentType(defaultDSType);
		// Stage one matches the record's Nummer against ImportNummer in the given collection, and
		// only a single unambiguous hit is accepted.
		q.add(Query.exp("ImportNummer", "=", new Value(ansprechpartner.getValue("Nummer"))));
		CollectionDocument result = contacts.filterDocuments2(q);
		if (result.getDocumentCount() == 1)
		{
			return result.getDocument(0);
		}
		else
		{
			// Check if all document keys are delivered
			if (ansprechpartner.get("Name").isNull() || ansprechpartner.stringValue("Name").trim().length() == 0)
				error("Unable to build default datastore query document: Missing document key property: Name");

			// Trimmed so that surrounding blanks neither break the ContactName match nor produce
			// empty tokens at the ends of the split below.
			String name = ansprechpartner.stringValue("Name").trim();
			q = new Query();
			q.setDocumentType(defaultDSType);
			q.add(Query.exp("ContactName", "=", new Value(name)));
			
			result = contacts.filterDocuments2(q);

			if (result.getDocumentCount() != 1)
			{
				// Retry with the name split into first name(s) and last name
				String[] names = name.split(" ");
				// Example: "Anna Maria Schulz" splits into three parts, so lastname is "Schulz"
				// and firstname, the text before the last space, is "Anna Maria"; a single-word
				// name is matched on ContactName alone.
				String lastname = names[names.length - 1];

				q = new Query();
				q.setDocumentType(defaultDSType);
				QueryExpression q1 = Query.exp("ContactName", "=", new Value(lastname));
				
				if (names.length > 1)
				{
					String firstname = name.substring(0, name.lastIndexOf(" "));
					QueryExpression q2 = Query.exp("ContactFirstName", "=", new Value(firstname));
					q.add(Query.and(q1, q2));
				}
				else
				{
					q.add(q1);
				}
				
				result = contacts.filterDocuments2(q);

				// Zero matches and several matches both give null, so an ambiguous name is treated
				// the same as no match.
				if (result.getDocumentCount() != 1)
					return null;
				else 
					return result.getDocument(0);
			}
			else 	// Exactly one document matches the full name
			{
				return result.getDocument(0);
			}
		}
	}
}
