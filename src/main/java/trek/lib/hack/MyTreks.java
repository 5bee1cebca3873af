/*
 * Keeps the user's saved treks grouped under ordered labels and stores them as XML through the
 * UserData base class. mLabels holds the label order, and mLabelToTreksMap holds each label's
 * ordered trek list. One Trek can sit under several labels and records its position in each one
 * through its label indexes. Saving writes those positions back into each trek and emits every
 * trek once; loading files each trek under its labels and then sorts by the stored indexes.
 * Mutators set mNeedsSaving and fire the label and trek events so that listeners can mirror each
 * change.
 */
package trek.lib.hack;

import core.lib.AppDirectory;
import core.lib.Event;
import core.lib.SDCard;
import core.lib.analytics.Analytics;
import core.lib.data.UserData;
import core.lib.xml.XmlData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import trek.lib.Route;
import trek.lib.Stop;
import trek.lib.StopUpdaterTask;
import trek.lib.TreKing;
import trek.lib.TreKingBugReportInfo;
import trek.lib.Trek;
import trek.lib.Util;

public class MyTreks extends UserData
{
	/**
	 * Fired by addLabel and deleteLabel with the affected label name.
	 */
	public Event< String > 			EvLabelAdded	= new Event< String >();
	public Event< String > 			EvLabelDeleted	= new Event< String >();
	/**
	 * Fired only from updateSavedTrekLabels, which deleteTrek also reaches, each time a trek
	 * enters or leaves one label's list.
	 */
	public Event< TrekEventArgs >	EvTrekAdded		= new Event< TrekEventArgs >();
	public Event< TrekEventArgs >	EvTrekDeleted	= new Event< TrekEventArgs >();

	/**
	 * Payload naming the label list that changed, the trek, and the position it was inserted at or
	 * removed from.
	 */
	public final class TrekEventArgs
	{
		private String	mLabel;
		private Trek	mTrek;
		private int		mIndex;

		public TrekEventArgs( String label, Trek trek, int index )
		{
			mLabel = label;
			mTrek = trek;
			mIndex = index;
		}

		public int getIndex()
		{
			return mIndex;
		}

		public String getLabel()
		{
			return mLabel;
		}

		public Trek getTrek()
		{
			return mTrek;
		}
	}
	
	/**
	 * addLabel, renameLabel, deleteLabel and fromXmlData change these two fields together, so each
	 * label in mLabels has a list under the same key.
	 */
	public List< String >				mLabels = null;
	public Map< String, List< Trek >>	mLabelToTreksMap = null;
	
	public MyTreks()
	{
		mLabels = new ArrayList< String >();
		mLabelToTreksMap = new HashMap< String, List< Trek >>();
	}


	/**
	 * Writes labels under Lbs in list order, then the treks under Tks.
	 */
	@Override
	public Element toXmlElement( Document doc )
	{
		Element myTreks = doc.createElement( "MTs" );
		Element labels = doc.createElement( "Lbs" );
		for( String label : mLabels )
		{
			Element e = doc.createElement( "Lb" );
			e.appendChild( doc.createTextNode( label) );
			labels.appendChild( e );
		}
		
		// re-sync each trek's label index with its position in the label's list
		Set< Trek > uniqueTreks = new HashSet< Trek >();
		for( Map.Entry< String, List< Trek >> entry : mLabelToTreksMap.entrySet() )
		{
			String label = entry.getKey();
			List< Trek > treks = entry.getValue();
			for( Trek trek : treks )
			{
				trek.setLabelIndex( label, treks.indexOf( trek ) );
				uniqueTreks.add( trek );
			}
		}
		
		Element treks = doc.createElement( "Tks" );
		for( Trek trek : uniqueTreks )
		{
			treks.appendChild( trek.toXmlElement( doc ) );
		}
		
		myTreks.appendChild( labels );
		myTreks.appendChild( treks );
		return myTreks;
	}
	

	/**
	 * Reads labels first, then each TrekTracker. It appends every trek to the list of each label
	 * it carries and finally sorts each list by the trek's stored index for that label.
	 */
	@Override
	public void fromXmlData( XmlData data )
	{
		while( data.skipToElement( "Lb", "Lbs" ) )
		{
			String label = data.getValue();
			// A repeated label is kept once, and each new label gets an empty list so the treks
			// read next can be filed under it.
			if( !mLabels.contains( label ) )
			{
				mLabels.add( label );
				mLabelToTreksMap.put( label, new ArrayList< Trek >() );
			}
		}
		
		while( data.skipToElement( "TrekTracker" ) )
		{
			Trek trek = new Trek( data );
			for( String label : trek.getLabels() )
			{
				mLabelToTreksMap.get( label ).add( trek );
			}
			
			checkStop( trek.getStartingStop() );
			if( trek.getDestinationStop() != null )
			{
				checkStop( trek.getDestinationStop() );
			}
			
			// Replaces stale route data with the equal route found among the starting stop's
			// routes, and flags a save if one is found.
			if( trek.getRoute().needsUpdate() )
			{
				Set< Route > routes = trek.getStartingStop().getRoutes();
				List< Route > routeList = new ArrayList< Route >( routes );
				int index = routeList.indexOf( trek.getRoute() );
				if( index != -1 )
				{
					Route defRoute = routeList.get( index );
					trek.getRoute().copyFrom( defRoute );
					mLog.I( "Updated route " + trek.getRoute() );
					mNeedsSaving = true;
				}
			}
		}
		
		for( String label : mLabels )
		{
			// Treks are appended in file order, so this sort restores the saved positions; for
			// example, stored indexes 2, 0, 1 come out as 0, 1, 2.
			TreksComparator comp = new TreksComparator( label );
			Collections.sort( mLabelToTreksMap.get( label ), comp );
		}
	}
	
	
	/**
	 * Orders treks by the index each one stores for a single label.
	 */
	private class TreksComparator implements Comparator< Trek >
	{
		private String mLabel = null;
		
		public TreksComparator( String label )
		{
			mLabel = label;
		}
		
		@Override
		public int compare( Trek x, Trek y )
		{
			Integer ix = x.getLabelIndex( mLabel );
			Integer iy = y.getLabelIndex( mLabel );
			return ix.compareTo( iy );
		}
	}
	
	
	public String getLabel( int index )
	{
		return mLabels.get( index );
	}
	
	public List< Trek > getTreksForLabel( String label )
	{
		return mLabelToTreksMap.get( label );
	}


	/**
	 * With skipIfLoaded set, returns true at once when the base reports nothing to load. Otherwise
	 * it returns the result of load, and a failure while the data file exists submits a bug report
	 * that includes My Treks.
	 */
	public boolean loadOrImport( boolean skipIfLoaded )
	{
		if( skipIfLoaded && !mNeedsLoading )
		{
			mLog.I( "Lazy loading and don't need loading, quick exiting." );
			return true;
		}
		
		boolean loaded = load( skipIfLoaded, true );
		if( !loaded )
		{
			File file = AppDirectory.I().getFile( getAppUniqueFileName() );
			if( file.exists() )
			{
				TreKingBugReportInfo info = new TreKingBugReportInfo();
				info.IncludeMyTreks = true;
				info.Description = "Failed to load My Treks data that exists";
				TreKing.I().submitBugReport( info );
			}
		}

		return loaded;
	}


	/**
	 * Saves to the SD card as "Export-" plus the file name, which is the same file importExported
	 * reads.
	 */
	public boolean export()
	{
		return save( SDCard.I().getFile( "Export-" + getFileName() ) );
	}
	
	/**
	 * The exported file is deleted whether or not loading succeeded. A successful import is
	 * flagged for saving.
	 */
	public boolean importExported()
	{
		File file = SDCard.I().getFile( "Export-" + getFileName() );
		if( file != null && file.exists() )
		{
			boolean imported = load( file, false );
			file.delete();
			if( imported )
			{
				mNeedsSaving = true;
			}
			
			return imported;
		}
		return false;
	}


	/**
	 * A duplicate name returns false and changes nothing.
	 */
	public boolean addLabel( String label )
	{
		if( mLabels.contains( label ) )
		{
			return false;
		}
		mLabels.add( label );
		mLabelToTreksMap.put( label, new ArrayList< Trek >() );
		mNeedsSaving = true;
		EvLabelAdded.fire( label );
		
		Analytics.I().trackEvent( "Labels", "Added Label" );
		return true;
	}
	
	
	/**
	 * Only the label order changes; trek lists are keyed by name and stay as they are.
	 */
	public void moveLabel( int oldIndex, int newIndex )
	{
		Util.move( mLabels, oldIndex, newIndex );
		mNeedsSaving = true;
		Analytics.I().trackEvent( "Labels", "Moved Label" );
	}
	
	
	/**
	 * Fails if the new name is already used, including the label's current name. Each trek's
	 * stored index moves from the old name to the new one. The label is removed and reinserted at
	 * the same position, so label order is kept. No event is fired.
	 */
	public boolean renameLabel( int index, String name )
	{
		if( mLabels.contains( name ) )
		{
			return false;
		}
		
		String oldName = mLabels.remove( index );
		List< Trek > treks = mLabelToTreksMap.remove( oldName );
		for( Trek trek : treks )
		{
			Integer oldIndex = trek.getLabelIndex( oldName );
			trek.removeLabel( oldName );
			trek.setLabelIndex( name, oldIndex );
		}
		
		mLabels.add( index, name );
		mLabelToTreksMap.put( name, treks );
		mNeedsSaving = true;
		Analytics.I().trackEvent( "Labels", "Renamed Label" );
		return true;
	}
	
	
	/**
	 * Strips the label from every trek filed under it; those treks stay under any other labels
	 * they carry.
	 */
	public void deleteLabel( int index )
	{
		String label = mLabels.remove( index );
		List< Trek > treks = mLabelToTreksMap.remove( label );
		for( Trek trek : treks )
		{
			trek.removeLabel( label );
		}
		mNeedsSaving = true;
		EvLabelDeleted.fire( label );
		Analytics.I().trackEvent( "Labels", "Deleted Label" );
	}
	
	
	/**
	 * Reconciles every label list with the trek's label set, using equals for list membership. A
	 * stored copy equal to the trek first receives the trek's labels. Returns whether any list
	 * changed.
	 */
	public boolean updateSavedTrekLabels( Trek trek )
	{
		mLog.I( "Updating labels for trek " + trek );
		
		Trek existing = getExistingTrek( trek );
		if( existing != null )
		{
			existing.copyLabels( trek, true );
		}

		boolean changed = false;
		
		for( String label : mLabels )
		{
			List< Trek > treks = mLabelToTreksMap.get( label );
			boolean existsFrom = treks.contains( trek );
			boolean existsTo = trek.hasLabel( label );
			
			if( existsTo && !existsFrom )
			{
				// trek has this label but is not yet in the label's list
				mLog.I( "Trek " + trek + " has label " + label + " but not already saved" );
				// A stored index past the end is clamped: index 5 with a list of size 3 inserts at
				// 3.
				int index = trek.getLabelIndex( label );
				if( index == -1 )
				{
					mLog.I( "Label index was -1, not already set, adding to end" );
					index = treks.size();
					treks.add( trek );
				}
				else
				{
					mLog.I( "Label is mapped to index " + index + ", adding it there" );
					mLog.I( "Size of Treks list for this label: " + treks.size() );
					// ArrayList.add needs index <= size, so an index past the end (the list
					// shrank since it was stored) appends.
					index = Math.min( index, treks.size() );
					treks.add( index, trek );
				}
				EvTrekAdded.fire( new TrekEventArgs( label, trek, index ) );
				changed = true;
			}
			else if( !existsTo && existsFrom )
			{
				// trek is not labeled with this, but we have it listed under it
				int index = treks.indexOf( trek );
				treks.remove( trek );
				EvTrekDeleted.fire( new TrekEventArgs( label, trek, index ) );
				changed = true;
			}
		}
		
		mLog.I( "Changed? " + changed );
		if( changed )
		{
			mNeedsSaving = true;
		}
		
		return changed;
	}
	

	/**
	 * Returns the stored instance equal to other from the first label list that holds it, or null
	 * if no list does.
	 */
	public Trek getExistingTrek( Trek other )
	{
		for( String label : mLabels )
		{
			List< Trek > treks = mLabelToTreksMap.get( label );
			int index = treks.indexOf( other );
			if( index != -1 )
			{
				return treks.get( index );
			}
		}
		return null;
	}
	
	
	/**
	 * Renames the object at that position; the change shows under every label list that holds the
	 * same instance.
	 */
	public void renameTrek( String label, int index, String name )
	{
		List< Trek > list = mLabelToTreksMap.get( label );
		Trek t = list.get( index );
		t.setName( name );
		mNeedsSaving = true;
		Analytics.I().trackEvent( "My Treks", "Renamed Trek" );
	}
	
	
	public void moveTrek( String label, int oldIndex, int newIndex )
	{
		List< Trek > list = mLabelToTreksMap.get( label );
		Util.move( list, oldIndex, newIndex );
		mNeedsSaving = true;
		Analytics.I().trackEvent( "My Treks", "Moved Trek" );
	}
	
	
	/**
	 * Clearing every label makes updateSavedTrekLabels drop the trek from each list, firing
	 * EvTrekDeleted per label and flagging a save.
	 */
	public void deleteTrek( String label, int index )
	{
		List< Trek > list = mLabelToTreksMap.get( label );
		Trek t = list.get( index );
		t.getLabels().clear();
		
		updateSavedTrekLabels( t );
		Analytics.I().trackEvent( "My Treks", "Deleted Trek" );
	}
	
	
	@Override
	protected void wipe()
	{
		mLabels.clear();
		mLabelToTreksMap.clear();
	}
	
	
	@Override
	protected String getFileName()
	{
		return "MyTreks.xml";
	}
	
	
	@Override
	public String getName()
	{
		return "My Treks";
	}


	/**
	 * Starts a StopUpdaterTask only for a stop that needs updating. The save flag is set only when
	 * the task reports success.
	 */
	private void checkStop( Stop s )
	{
		if( s.needsUpdate() )
		{
			mLog.W( "Missing some data, updating..." );
			StopUpdaterTask task = new StopUpdaterTask();
			task.EvTaskCompleted.add( new Event.Handler< Boolean >()
			{
				@Override
				public void handle( Boolean succeeded )
				{
					if( succeeded )
					{
						mLog.I( "Updated successfully." );
						mNeedsSaving = true;
					}
					else
					{
						mLog.W( "Failed to update." );
					}
				}
			} );
			task.start( s );
		}
		else
		{
			mLog.D( s + " does not need updating" );
		}
	}
}
