/*
 * A lazily created singleton list of saved TrekPlannerQuery entries, stored as XML. Writing places
 * each query under an SQs element, and reading appends a query for each TPQ element to the current
 * items.
 */
package trek.lib.hack;

import core.lib.App;
import core.lib.xml.XmlData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SavedQueries extends UserDataList< TrekPlannerQuery >
{
	private static SavedQueries mInstance = null;
	
	public static SavedQueries I()
	{
		if( mInstance == null )
		{
			mInstance = new SavedQueries();
		}
		return mInstance;
	}

	@Override
	public Element toXmlElement( Document doc )
	{
		Element listElement = doc.createElement( "SQs" );
		// Stamps the list with the app's version code in attribute V.
		listElement.setAttribute( "V", String.valueOf( App.I().getVersionCode() ) );
		for( TrekPlannerQuery query : getItems() )
		{
			listElement.appendChild( query.toXmlElement( doc ) );
		}
		return listElement;
	}
	
	@Override
	public void fromXmlData( XmlData data )
	{
		while( data.skipToElement( "TPQ", "SQs" ) )
		{
			getItems().add( new TrekPlannerQuery( data ) );
		}
	}
	
	@Override
	protected String getFileName()
	{
		return "SavedQueries.xml";
	}
	
	@Override
	public String getName()
	{
		return "Saved Queries";
	}
}
