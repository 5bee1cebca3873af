/*
 * A LinearLayout that shows one tracked trek: its name, a status line, an optional underlined
 * error summary, a service-alert button and one row per arrival prediction. The constructor
 * subscribes to the tracker's three events before inflating the layout. Status and alert events
 * redraw the status area, and prediction events rebuild the rows. refreshPredictions only asks the
 * tracker to reload, and the screen changes when the tracker later fires those events. The hosting
 * context must be an Activity for the rows and a BaseActivity for the alert dialog.
 */
package trek.lib;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.Event;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.hack.Message;
import core.lib.log.Logger;

import java.util.List;

import trek.lib.dialogs.ServiceAlertsDialog;
import trek.lib.util.ElriMexUtil;

public class TrekTrackerView extends LinearLayout {
	
	private static final Logger mLog = Logger.getLogger();
	
	private TrekTracker mTrekTracker = null;
	
	public TrekTrackerView(Context context, TrekTracker trekTracker) {
		super(context);
		
		mTrekTracker = trekTracker;
		mTrekTracker.EvStatusChanged.add(new Event.Handler<TrekTracker>() {
			@Override
			public void handle(TrekTracker item) {
				refreshStatusDisplay();
			}
		});
		mTrekTracker.EvServiceAlertsUpdated.add(new Event.Handler<TrekTracker>() {
			@Override
			public void handle(TrekTracker item) {
				refreshStatusDisplay();
			}
		});
		mTrekTracker.EvPredictionsUpdated.add(new Event.Handler<TrekTracker>() {
			@Override
			public void handle(TrekTracker item) {
				ElriMexUtil.trackingDisplayed(item.getTrek());
				refreshPredictionsDisplay();
			}
		});
		
		AndroidUtil.inflate(getContext(), R.layout.trek_tracker_view, this);
		
		TextView trekNameTv = (TextView)findViewById(R.id.tv_trek_name);
		trekNameTv.setText(mTrekTracker.getTrek().getName());
		
		setUpAlertButton();
		
		// Only the status area is drawn here; the prediction rows stay as inflated until the first
		// EvPredictionsUpdated.
		refreshStatusDisplay();
	}

	public TrekTracker getTrekTracker() {
		return mTrekTracker;
	}
	
	public void refreshPredictions() {
		mLog.I("Refreshing predictions");
		mTrekTracker.updatePredictions();
		mTrekTracker.checkForServiceAlerts();
	}
	
	/**
	 * Gives the row's position among the prediction rows, or -1 when the view is not a direct
	 * child of that list.
	 */
	public int getPredictionViewIndex(View predictionView) {
		LinearLayout predictionsLl = (LinearLayout)findViewById(R.id.ll_predictions);
		return predictionsLl.indexOfChild(predictionView);
	}

	private void refreshStatusDisplay() {
		mLog.I("Refreshing status display");
		
		List<ServiceAlert> alerts = mTrekTracker.getServiceAlerts();
		View alertButton = findViewById(R.id.btn_service_alert);
		// A null or empty alert list hides the button with GONE, so it also takes no layout space.
		int visibility = alerts == null || alerts.size() <= 0 ? View.GONE : View.VISIBLE;
		alertButton.setVisibility(visibility);
		
		TextView statusTv = (TextView)findViewById(R.id.tv_status);
		statusTv.setText(mTrekTracker.getStatus());
		
		Message error = mTrekTracker.getError();
		TextView errorTv = (TextView)findViewById(R.id.tv_error_message);
		if (error == null) {
			errorTv.setText(null);
			errorTv.setVisibility(GONE);
		} else {
			// The summary is wrapped in brackets and underlined, so a summary of "Timeout" shows
			// as an underlined [Timeout].
			errorTv.setText(Html.fromHtml("[<u>" + error.getSummary() + "</u>]"));
			errorTv.setVisibility(VISIBLE);
		}
	}
	
	private void refreshPredictionsDisplay() {
		mLog.I("Refreshing predictions display");
		LinearLayout predictionsLl = (LinearLayout)findViewById(R.id.ll_predictions);
		
		// Clearing first makes each update replace the rows instead of appending to them.
		predictionsLl.removeAllViews();
		
		List<Prediction> predictions = mTrekTracker.getPredictions();
		
		// An empty list gets a single no-predictions message in place of rows.
		if (predictions.isEmpty()) {
			TextView noPredictionsTv = new TextView(getContext());
			noPredictionsTv.setText(R.string.no_predictions);
			predictionsLl.addView(noPredictionsTv);
		} else {
			Activity activity = (Activity)getContext();
			
			for (Prediction pred : predictions) {
				PredictionView predictionView = new PredictionView(getContext(), pred, R.layout.stop_prediction);
				// Registering each row lets a long press open the host activity's context menu for
				// that prediction.
				activity.registerForContextMenu(predictionView);
				predictionsLl.addView(predictionView);
			}
		}
	}
	
	private void setUpAlertButton() {
		ImageView alertButton = (ImageView)findViewById(R.id.btn_service_alert);
		alertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ElriMexUtil.alertDisplayed(mTrekTracker.getTrek());
				BaseActivity hostingActivity = (BaseActivity)getContext();
				// The dialog is shown through the hosting BaseActivity's fragment manager with no
				// tag, and the click is logged as "system:route".
				ServiceAlertsDialog.get(mTrekTracker.getServiceAlerts()).show(
						hostingActivity.getSupportFragmentManager(), null);
				
				Trek trek = mTrekTracker.getTrek();
				Analytics.I().trackEvent(
						hostingActivity.getAnalyticsScreenName(),
						"Clicked Service Alerts Icon",
						trek.getTransitSystem().toString() + ":" + trek.getRoute().toString());
			}
		});
	}
}
