package trek.lib.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import core.lib.App;
import core.lib.PreferenceFragmentActivity;
import core.lib.VersionChecker;
import core.lib.data.AppSettings;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StandIns;
import trek.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ScratchExplore11Test {
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void frags(String what, FragmentActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("XX " + what + " fragment " + f);
	}
	static void next(String what, android.app.Activity a) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null) System.out.println("XX " + what + " started " + i + " " + i.getExtras());
	}
	void step(String name, ThrowingRunnable r) {
		try { r.run(); System.out.println("XX OK " + name); } catch (Throwable t) { System.out.println("XX FAIL " + name + ": " + t); t.printStackTrace(System.out); }
	}
	static void web(Intent w) {
		core.lib.app.WebActivity a = Robolectric.buildActivity(core.lib.app.WebActivity.class, w).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		android.webkit.WebView wv = findWeb(a.getWindow().getDecorView());
		System.out.println("XX web " + (wv == null ? null : shadowOf(wv).getLastLoadedUrl() + " / data " + (shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data.substring(0, 80))));
	}
	static android.webkit.WebView findWeb(android.view.View v) {
		if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.webkit.WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i)); if (w != null) return w; }
		return null;
	}
	static void print(android.view.View view) {
		if (view instanceof android.widget.TextView && ((android.widget.TextView)view).getText().length() > 0) System.out.println("XX   text: " + ((android.widget.TextView)view).getText());
		if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++) print(((android.view.ViewGroup)view).getChildAt(i));
	}
	interface ThrowingRunnable { void run() throws Exception; }

	@Test public void explore() throws Exception {
		StandIns.start();
		App.I().getPrefs().edit().putLong("DeveloperAlertsLastCheckTime", 0).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> false);
		Thread.sleep(1500); waitFor(() -> false);
		frags("first start", home); next("first start", home);
		System.out.println("XX version info " + AppSettings.I().getServerVersionInfo() + " need=" + VersionChecker.needServerCheck());
		System.out.println("XX alerts banner visible " + home.findViewById(R.id.ll_home_alerts).getVisibility());
		step("alert pager", () -> {
			androidx.viewpager.widget.ViewPager vp = home.findViewById(R.id.vp_alerts);
			System.out.println("XX pager count " + (vp.getAdapter() == null ? -1 : vp.getAdapter().getCount()));
		});
		for (int id : new int[] { R.id.hb_my_treks, R.id.hb_quick_treks, R.id.hb_trek_tracker, R.id.hb_trek_planner, R.id.hb_map })
			step("button " + id, () -> { home.findViewById(id).performClick(); next("button", home); });
		step("upgrade", () -> { home.findViewById(R.id.hb_upgrade_now).performClick(); shadowOf(Looper.getMainLooper()).idle(); frags("upgrade", home); home.onConfirmed(6); shadowOf(Looper.getMainLooper()).idle(); next("upgrade ok", home); });
		androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		for (int id : new int[] { R.id.mi_trek_support, R.id.mi_settings, R.id.mi_about })
			step("menu " + id, () -> {
				home.onOptionsItemSelected(menu.findItem(id));
				Intent i = shadowOf(home).getNextStartedActivity();
				System.out.println("XX menu started " + i + " " + i.getExtras());
				PreferenceFragmentActivity p = Robolectric.buildActivity(PreferenceFragmentActivity.class, i).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				frags("pref", p);
				print(p.getWindow().getDecorView());
				if (id == R.id.mi_trek_support) {
					androidx.preference.PreferenceFragmentCompat f = (androidx.preference.PreferenceFragmentCompat) p.getSupportFragmentManager().getFragments().get(0);
					for (String k : new String[] {"help", "faqs", "alerts", "response", "email", "bug"}) {
						f.findPreference(k).performClick();
						Intent w = shadowOf(p).getNextStartedActivity();
						System.out.println("XX pref " + k + " " + w + " " + w.getData() + " " + w.getExtras() + " summary=" + f.findPreference(k).getSummary());
						if (w.getComponent() != null && w.getComponent().getClassName().endsWith("WebActivity")) web(w);
					}
				}
			});
		step("help", () -> { android.view.MenuItem h = menu.getItem(menu.size() - 1); System.out.println("XX help " + h.getTitle() + " " + h.getIntent().getData()); web(h.getIntent()); });
		step("alert click", () -> {
			androidx.viewpager.widget.ViewPager vp = home.findViewById(R.id.vp_alerts);
			Object page = vp.getAdapter().instantiateItem(vp, 0);
			System.out.println("XX page " + page);
			android.view.View v = vp.getChildAt(0); print(v); v.performClick();
			Intent w = shadowOf(home).getNextStartedActivity(); System.out.println("XX alert " + w + " " + (w == null ? null : w.getData()));
			if (w != null) web(w);
			home.findViewById(R.id.iv_home_developer_alert_close).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			System.out.println("XX after close " + home.findViewById(R.id.ll_home_alerts).getVisibility() + " stored=" + io.realm.Realm.getDefaultInstance().where(core.lib.app.alerts.developer.DeveloperAlertInfo.class).findAll().size());
		});
		step("search", () -> {
			androidx.appcompat.widget.SearchView sv = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.mi_home_find_stop_by_id).getActionView();
			sv.setQuery("1550", true);
			waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
			Intent t = shadowOf(home).getNextStartedActivity();
			System.out.println("XX search " + t + " " + t.getExtras());
			android.app.Activity tr = Robolectric.buildActivity(trek.lib.TrekTrackerActivity.class, t).setup().get();
			waitFor(() -> false);
			print(tr.getWindow().getDecorView());
			sv.setQuery("99999", true);
			waitFor(() -> false); Thread.sleep(500); waitFor(() -> false);
			frags("notfound", home);
		});
		// new version
		step("new version", () -> {
			App.I().getPrefs().edit().putInt("LocalVersionCode", 100).putBoolean("AppCrashed", true).putString("settings_general_start_screen", "trek.lib.QuickTreksActivity").commit();
			HomeActivity h2 = Robolectric.buildActivity(HomeActivity.class).setup().get();
			waitFor(() -> false);
			frags("newver", h2); Intent wn = shadowOf(h2).getNextStartedActivity(); System.out.println("XX whatsnew " + wn.getData()); web(wn);
			h2.onConfirmed(1); next("crash ok", h2);
			h2.onConfirmed(2); next("version ok", h2);
		});
		step("start screen", () -> {
			HomeActivity h3 = Robolectric.buildActivity(HomeActivity.class).setup().get();
			waitFor(() -> false);
			frags("start", h3); next("start", h3);
		});
	}
}
