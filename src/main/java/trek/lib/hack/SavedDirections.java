/*
 * A lazily created singleton list of saved TrekPlan entries, stored as XML. Writing emits one
 * child per plan under SDs, and reading appends a TrekPlan for each TP element.
 */
package trek.lib.hack;

import core.lib.xml.XmlData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SavedDirections extends UserDataList< TrekPlan >
{
	private static SavedDirections mInstance = null;

	public static SavedDirections I()
	{
		if( mInstance == null )
		{
			mInstance = new SavedDirections();
		}
		return mInstance;
	}

	@Override
	public Element toXmlElement( Document doc )
	{
		Element root = doc.createElement( "SDs" );
		for( TrekPlan plan : getItems() )
		{
			root.appendChild( plan.toXmlElement( doc ) );
		}
		return root;
	}

	@Override
	public void fromXmlData( XmlData data )
	{
		// Items read are appended to whatever the list already holds.
		while( data.skipToElement( "TP", "SDs" ) )
		{
			getItems().add( new TrekPlan( data ) );
		}
	}
	
	@Override
	protected String getFileName()
	{
		return "SavedDirections.xml";
	}
	
	@Override
	public String getName()
	{
		return "Saved Directions";
	}
}
