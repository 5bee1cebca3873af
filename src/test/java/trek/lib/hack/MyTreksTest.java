/*
 * Tests MyTreks through the shared TreKing instance by building each trek from TrekTracker XML in
 * save or kept and filing it under its labels with updateSavedTrekLabels. Each test then changes
 * labels and treks by index, writes the file with save(true), and reads it into a new MyTreks with
 * load(false, true), so the checks see only what the file kept. The names helper turns a label's
 * list into trek names in order, so the assertions check order as well as membership.
 */
package trek.lib.hack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.lib.xml.XmlData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trek.lib.TreKing;
import trek.lib.Trek;

/** My Treks' rules: label order, moves, renames and deletes, kept through its XML file. */
@RunWith(RobolectricTestRunner.class)
public class MyTreksTest {

	@Test
	public void fileKeepsLabelOrderMovesAndRenames() throws Exception {
		MyTreks myTreks = TreKing.I().mMyTreks;
		myTreks.addLabel("Work");
		myTreks.addLabel("Home");
		myTreks.addLabel("Gym");
		// Adding a label that is already there returns false, so the labels stay Work, Home, Gym.
		assertFalse(myTreks.addLabel("Home"));
		// A is filed under both Work and Home; after loading, one Trek object sits in both lists,
		// as the assertSame below checks.
		Trek a = save(myTreks, "A", "1551", "Work", "Home");
		save(myTreks, "B", "1552", "Work");
		save(myTreks, "C", "1553", "Work");

		// Moves C from index 2 to the front of Work, so A, B, C becomes C, A, B.
		myTreks.moveTrek("Work", 2, 0);
		// Moves Work from index 0 to the end, so Work, Home, Gym becomes Home, Gym, Work.
		myTreks.moveLabel(0, 2);
		// Work is now at index 2, so this renames it, and its treks are then listed under Office.
		assertTrue(myTreks.renameLabel(2, "Office"));
		// Index 0 is Home, and Gym is already used, so the rename fails and the labels are left as
		// they were.
		assertFalse(myTreks.renameLabel(0, "Gym"));
		// Office holds C, A, B, so index 1 is A.
		myTreks.renameTrek("Office", 1, "A renamed");
		assertTrue(myTreks.save(true));

		MyTreks loaded = new MyTreks();
		assertTrue(loaded.load(false, true));
		assertEquals(Arrays.asList("Home", "Gym", "Office"), loaded.mLabels);
		assertEquals(Arrays.asList("C", "A renamed", "B"), names(loaded.getTreksForLabel("Office")));
		assertEquals(Arrays.asList("A renamed"), names(loaded.getTreksForLabel("Home")));
		assertTrue(loaded.getTreksForLabel("Gym").isEmpty());
		assertSame(loaded.getTreksForLabel("Home").get(0), loaded.getTreksForLabel("Office").get(1));
		// The in-memory trek built before the rename has lost Work, so renameLabel also relabels
		// the treks under it.
		assertFalse(a.hasLabel("Work"));
	}

	@Test
	public void deletingLabelTakesItsTreksOffIt() throws Exception {
		MyTreks myTreks = TreKing.I().mMyTreks;
		myTreks.addLabel("Work");
		myTreks.addLabel("Home");
		Trek both = save(myTreks, "Both", "1551", "Work", "Home");
		save(myTreks, "Work only", "1552", "Work");
		final List<String> deleted = new ArrayList<String>();
		// Records each deleted label's name, so the test can check that the event fires once, with
		// Work.
		myTreks.EvLabelDeleted.add(deleted::add);

		myTreks.deleteLabel(0);
		assertEquals(Arrays.asList("Work"), deleted);
		assertEquals(Arrays.asList("Home"), myTreks.mLabels);
		// Deleting a label also takes it off its treks, and Both keeps Home.
		assertFalse(both.hasLabel("Work"));
		assertTrue(myTreks.save(true));

		MyTreks loaded = new MyTreks();
		assertTrue(loaded.load(false, true));
		assertEquals(Arrays.asList("Home"), loaded.mLabels);
		// Only Home is left as a key; the trek that had only Work is listed under no label.
		assertEquals(1, loaded.mLabelToTreksMap.size());
		assertEquals(Arrays.asList("Both"), names(loaded.getTreksForLabel("Home")));
	}

	// Stops of other forms, kept through the file and through a bundle as the trek's "edit" passes it.

	/** A station as the server gives one: no routes of its own, those of its two platforms. */
	@Test
	public void stationKeepsItsPlatforms() throws Exception {
		// One platform entry: %s is its stop ID and %2$s repeats the route ID as the short name;
		// it is formatted below as 30169 on Red and 30170 on Brn.
		String platform = "<St TS=\"2\" ID=\"%s\" Nm=\"Lake\" Lt=\"41.8857\" Ln=\"-87.6278\"><RIs><RI>"
				+ "<Rt TS=\"2\" ID=\"%s\" SN=\"%2$s\"/><Dr Am=\"false\">Northbound</Dr></RI></RIs></St>";
		Trek lake = kept("<TrekTracker Name=\"Lake\" TrackAll=\"true\" DS=\"false\"><Rt TS=\"2\" ID=\"Red\" SN=\"Red\"/>"
				+ "<St TS=\"2\" ID=\"41660\" Nm=\"Lake\" Lt=\"41.8857\" Ln=\"-87.6278\" IS=\"true\"><RIs/><SSs>"
				+ String.format(platform, "30169", "Red") + String.format(platform, "30170", "Brn") + "</SSs></St></TrekTracker>");
		assertTrue(lake.getStartingStop().isStation());
		// The station's own RIs is empty, so its two routes come from its platforms, both after
		// loading and after the Bundle round trip.
		assertEquals(2, lake.getStartingStop().getRoutes().size());
		assertEquals(2, new Trek(lake.toBundle()).getStartingStop().getRoutes().size());
	}

	/** A stop read with a route entry that lacks its direction keeps the entry. */
	@Test
	public void routeEntryWithoutDirectionIsKept() throws Exception {
		Trek trek = kept("<TrekTracker Name=\"A\" TrackAll=\"false\" DS=\"false\"><Rt TS=\"1\" ID=\"124\" SN=\"124\"/>"
				+ "<St TS=\"1\" ID=\"1553\" Nm=\"Stop 1553\" Lt=\"41.88\" Ln=\"-87.63\"><RIs><RI><Rt TS=\"1\" ID=\"124\" SN=\"124\"/>"
				+ "</RI></RIs></St></TrekTracker>");
		// The RI has a route but no Dr, and route 124 is still listed.
		assertEquals("[124]", trek.getStartingStop().getRoutes().toString());
		assertEquals("1553", new Trek(trek.toBundle()).getStartingStop().getID());
	}

	/** The trek of the XML saved under "Work", read back from the file. */
	private static Trek kept(String xml) throws Exception {
		MyTreks myTreks = TreKing.I().mMyTreks;
		myTreks.addLabel("Work");
		XmlData data = new XmlData(new StringBuilder(xml));
		// Trek reads from the TrekTracker element, so the XmlData is moved onto it first.
		data.skipToElement("TrekTracker");
		Trek trek = new Trek(data);
		trek.addLabel("Work");
		// Files the trek under Work, then saves, loads into a new MyTreks and returns the first
		// trek under Work there.
		myTreks.updateSavedTrekLabels(trek);
		assertTrue(myTreks.save(true));
		MyTreks loaded = new MyTreks();
		assertTrue(loaded.load(false, true));
		return loaded.getTreksForLabel("Work").get(0);
	}

	@Test
	public void editedTrekKeepsItsPlaceWhenItsLabelShrank() throws Exception {
		MyTreks myTreks = TreKing.I().mMyTreks;
		myTreks.addLabel("Work");
		save(myTreks, "A", "1551", "Work");
		save(myTreks, "B", "1552", "Work");
		Trek c = save(myTreks, "C", "1553", "Work");
		assertTrue(myTreks.save(true)); // C is stored at index 2
		// Removes A, so Work holds B, C, and C now sits at index 1 while the file last stored it
		// at index 2.
		myTreks.deleteTrek("Work", 0);

		// C edited and accepted: the edited copy leaves its labels, the working copy takes them.
		Trek edited = new Trek(c.toBundle()), working = new Trek(c.toBundle());
		// The copy with no labels is taken off Work first, then the working copy with Work is
		// filed again, and C must end up after B.
		edited.getLabels().clear();
		myTreks.updateSavedTrekLabels(edited);
		myTreks.updateSavedTrekLabels(working);
		assertEquals(Arrays.asList("B", "C"), names(myTreks.getTreksForLabel("Work")));
	}

	/** A trek on route 124 from the stop, saved under the labels as the label picker does. */
	private static Trek save(MyTreks myTreks, String name, String stopId, String... labels) throws Exception {
		// The same route and direction go on the trek and in the stop's RIs, so every trek is on
		// route 124 Eastbound from its stop.
		String route = "<Rt TS=\"1\" ID=\"124\" SN=\"124\" LN=\"Navy Pier\"/><Dr Am=\"false\">Eastbound</Dr>";
		XmlData xml = new XmlData(new StringBuilder("<TrekTracker Name=\"" + name + "\" TrackAll=\"false\" DS=\"false\">" + route
				+ "<St TS=\"1\" ID=\"" + stopId + "\" Nm=\"Stop " + stopId + "\" Lt=\"41.88\" Ln=\"-87.63\"><RIs><RI>" + route
				+ "</RI></RIs></St></TrekTracker>"));
		xml.skipToElement("TrekTracker");
		Trek trek = new Trek(xml);
		// Labels are set before updateSavedTrekLabels, which files the trek under each of them.
		for (String label : labels)
			trek.addLabel(label);
		myTreks.updateSavedTrekLabels(trek);
		return trek;
	}

	private static List<String> names(List<Trek> treks) {
		List<String> names = new ArrayList<String>();
		for (Trek trek : treks)
			names.add(trek.getName());
		return names;
	}
}
