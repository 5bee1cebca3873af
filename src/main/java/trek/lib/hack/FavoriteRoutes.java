/*
 * Keeps the user's set of favorite routes and persists it as XML through the UserData base, which
 * handles loading, saving and the mNeedsSaving flag. Loading reads Rt children of an FRs element
 * and then any RT elements, skipping routes whose transit system ID is zero. Saving writes every
 * route under a single FRs element.
 */
package trek.lib.hack;

import core.lib.data.UserData;
import core.lib.xml.XmlData;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import trek.lib.Route;

public class FavoriteRoutes extends UserData
{
	/**
	 * A HashSet, so a route added twice is stored once, as decided by Route's equals and hashCode.
	 */
	private Set<Route> mRoutes;

	public FavoriteRoutes()
	{
		super();

		mRoutes = new HashSet<Route>();
	}

	@Override
	public void fromXmlData(XmlData data)
	{
		while (data.skipToElement("Rt", "FRs", true))
		{
			Route route = new Route(data);
			if (route.mTransitSystemID != 0)
			{
				mRoutes.add(route);
			}
		}
		
		// also read routes stored under the "RT" element name
		while (data.skipToElement("RT"))
		{
			Route route = new Route(data);
			if (route.mTransitSystemID != 0)
			{
				mRoutes.add(route);
			}
		}
	}

	@Override
	public Element toXmlElement(Document doc)
	{
		Element elRoot = doc.createElement("FRs");

		for (Route route : mRoutes)
		{
			elRoot.appendChild(route.toXmlElement(doc));
		}

		return elRoot;
	}

	public Set<Route> getRoutes()
	{
		return mRoutes;
	}

	public void addFavorite(Route route)
	{
		// add and remove return false when the set is unchanged, so only a real change marks the
		// data for saving.
		if (mRoutes.add(route))
		{
			mNeedsSaving = true;
		}
	}

	public void removeFavorite(Route route)
	{
		if (mRoutes.remove(route))
		{
			mNeedsSaving = true;
		}
	}

	public boolean contains(Route route)
	{
		return mRoutes.contains(route);
	}

	@Override
	protected void wipe()
	{
		mRoutes.clear();
	}

	@Override
	protected String getFileName()
	{
		return "FavoriteRoutes.xml";
	}

	@Override
	public String getName()
	{
		return "Favorite Routes";
	}
}
