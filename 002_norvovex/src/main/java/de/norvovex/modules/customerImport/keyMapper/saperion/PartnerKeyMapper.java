/*
 * Key mapper that finds the existing default-datastore customer for an imported partner record, in
 * the same two stages as the customer mapper: a unique ImportNummer match, or else a match on
 * combined name and city. It differs in tolerating partial keys: it builds the name from whichever
 * of Name and Name2 are present and substitutes an empty city when Stadt is blank.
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

public class PartnerKeyMapper extends BaseTemplateKeyMapper 
{

	public PartnerKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore)
	{
		super(defaultDatastore, customDatastore);
	}

	@Override
	public Document identifyDefaultDSDocument(Document partner, CollectionDocument customers) throws TemplateKeyMappingException 
	{
		// Get mapping for document type
		String defaultDSType = null;
		
		
		try 
		{
			defaultDSType = customDatastore.getTemplateMappingProcessor().getMappingEntity(partner.getType(), true).getDefaultDSTemplateName();
		} catch (TemplateMappingProcessorException e) 
		{
			error("No corresponding document type: " + partner.toString());
			return null;
		}
		Query q = new Query();
		q.setDocumentType(defaultDSType);
		q.add(Query.exp("ImportNummer", "=", new Value(partner.getValue("Nummer"))));

		CollectionDocument result = customers.filterDocuments2(q);
		
		if (result.getDocumentCount() == 1)
		{
			return result.getDocument(0);
		}
		else
		{
			// Check if all document keys are delivered
			boolean badName = partner.get("Name").isNull() || partner.stringValue("Name").trim().length() == 0;
			boolean badName2 = partner.get("Name2").isNull() || partner.stringValue("Name2").trim().length() == 0;
			boolean badStadt = partner.get("Stadt").isNull() || partner.stringValue("Stadt").trim().length() == 0;
			
			// An error is reported only when the name is incomplete and the city is blank at the
			// same time; either gap alone lets the search go on.
			if ((badName || badName2) && badStadt)
				error("Unable to build default datastore query document: Missing document key property: Name/Name2 or Stadt");
	
			// The separating space is added only after a non-empty Name, so a null Name with Name2
			// "Nord" gives "Nord", while Name "Hansen" with Name2 "Nord" gives "Hansen Nord".
			String name = "";
			
			if (!(partner.get("Name").isNull()))
				name += partner.stringValue("Name").trim();
			
			if (!(partner.get("Name2").isNull()))
			{
				if (name.length() > 0)
					name += " ";
				name += partner.stringValue("Name2").trim();
			}
			
			// Stadt may be null here if the check above let it through (name complete); it is then
			// taken as an empty string.
			String stadt = badStadt ? "" : partner.stringValue("Stadt").trim();

			q = new Query();
			q.setDocumentType(defaultDSType);
			QueryExpression q1 = Query.exp("Customer1", "=", new Value(name));
			QueryExpression q2 = Query.exp("City", "=", new Value(stadt));

			q.add(Query.and(q1, q2));
			
			result = customers.filterDocuments2(q);

			// Exactly one match is required; any other count yields null.
			return (result.getDocumentCount() != 1) ? null : result.getDocument(0);
		}	
	}

}
