/*
 * Configures a new single-trek home-screen widget. The user sets a transparency with a seek bar
 * and picks a saved trek from an expandable list grouped by label. Picking a trek builds a widget
 * instance from the widget ID in the launching intent and the current seek-bar fraction, saves it,
 * triggers an update, and returns RESULT_OK with that ID before finishing. The list is built from
 * My Treks on create and rebuilt after returning from the label screen. onDismissed instead
 * creates the widget from a demo trek read from a bundled XML resource.
 */
package trek.lib;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import core.lib.App;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.MessageDialog;
import core.lib.log.Logger;
import core.lib.system.Device;
import core.lib.xml.XmlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import trek.lib.dialogs.FreeVersionDialog;

public class SingleTrekWidgetActivity extends BaseActivity
    implements MessageDialog.Listener
{

    // Variables
    private static final Logger mLog = Logger.getLogger();
    /**
     * Group data for the adapter: one map per label, holding the label text under LABEL. Index i
     * here lines up with index i of mTreks.
     */
    private List<Map<String, String>> mLabels =
        null;

    /**
     * Child data: for each label, one map per trek holding the Trek under TREK_KEY and its name
     * under TREK_NAME. The click handler reads the Trek back by group and child position.
     */
    private List<List<Map<String, Object>>> mTreks =
        null;

    // Constants
    private static final String LABEL =
        "Label";

    private static final String TREK_KEY =
        "Trek";

    private static final String TREK_NAME =
        "TrekName";

    // Standard Android methods and callbacks
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds a help entry that shows the single-trek widget help text.
        addHelpOption(R.string.help_single_trek_widget, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must supply the seek bar, labels, list, empty view and button that are looked
        // up below.
        initWithLayout(R.layout.wdg_single_trek_configuration);

        mLog.I("Started for widget ID " + getWidgetID());

        final SeekBar sb = (SeekBar)findViewById(R.id.sb_transparency_scale);
        // FROYO is API 8, Android 2.2. Below it the bar is disabled, but createWidget still reads
        // its progress.
        if (Device.getSdkVersion() < Build.VERSION_CODES.FROYO)
        {
            ((TextView)findViewById(R.id.tv_transparency_label)).setText("Transparency Requires Android 2.2+");
            sb.setEnabled(false);
        }
        else
        {
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser)
                {
                    TextView tv = (TextView)findViewById(R.id.tv_transparency_percent);
                    // Progress becomes a fraction of the bar's maximum. For example, 64 of a max
                    // of 128 gives 0.5, shown as "50%" with white text at alpha 127.
                    float alpha = (float)progress / seekBar.getMax();
                    tv.setText(String.valueOf((int)(alpha * 100)) + "%");
                    tv.setTextColor(Color.argb((int)(alpha * 255), 255, 255, 255));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // The label carries the raw fraction, for example "Alpha:0.5", rather than the
                    // percentage shown on screen.
                    String label = "Alpha:" + String.valueOf((float)seekBar.getProgress() / seekBar.getMax());
                    Analytics.I().trackEvent("Single Trek Widget",
                                             "Changed Transparency",
                                             label);
                }

            });
        }

        // Load the Trek data
        TreKing.I().mMyTreks.loadOrImport(true);

        // Build the list
        loadMyTreksData();

        // Handle user clicks
        ExpandableListView elv = (ExpandableListView)findViewById(android.R.id.list);
        // The empty view shows when no labels were loaded.
        elv.setEmptyView(findViewById(android.R.id.empty));
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v,
                                        int groupPosition,
                                        int childPosition,
                                        long id)
            {
                Analytics.I().trackEvent("Single Trek Widget",
                                         "Clicked Existing Trek");

                // Positions index straight into mTreks, which has the same shape as the adapter's
                // child data.
                Map<String, Object> map = mTreks.get(groupPosition).get(childPosition);
                Trek trek = (Trek)map.get(TREK_KEY);
                // createWidget finishes the activity, so this is the last action on the screen.
                createWidget(trek);

                // Return true as we are handling the event.
                return true;
            }
        });

        // Manage My Treks button
        ((Button)findViewById(R.id.btn_manage_my_treks)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.I().trackEvent("Single Trek Widget",
                                         "Clicked Manage My Treks");

                Intent intent = new Intent(SingleTrekWidgetActivity.this,
                                           LabelsActivity.class);
                // Request code 0 is not checked; any result from the label screen reloads the
                // list.
                startActivityForResult(intent,
                                       0);
            }
        });

        // Free version demo message
        if (App.I().isFreeVersion())
        {
            // Show the message
            String message = getString(R.string.demo_message_single_trek_widget,
                                       App.I().getName());

            // The demo dialog is shown on every launch in the free version.
            FreeVersionDialog dialog = FreeVersionDialog.create(FreeVersionDialog.Feature.SingleTrekWidget);
            dialog.setTitle(R.string.feature_demo).setMessage(message);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Any return, whatever its codes, rebuilds the list because labels or treks may have
        // changed on the label screen.
        super.onActivityResult(requestCode,
                               resultCode,
                               data);

        // Reload the My Treks data
        loadMyTreksData();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode)
    {
        // Nothing to do
    }

    @Override
    public void onNeutralButtonClicked(int requestCode)
    {
        // Nothing to do
    }

    @Override
    public void onNegativeButtonClicked(int requestCode)
    {
        // Nothing to do
    }

    /**
     * Builds the widget from a demo trek, so dismissing the dialog still completes the
     * configuration.
     */
    @Override
    public void onDismissed(int requestCode)
    {
        // Create the widget with a demo trek
        XmlData xml = App.I().getXmlData(R.xml.single_trek_widget_demo);
        // Moves the reader to the TrekTracker element before the Trek is read from it.
        xml.skipToElement("TrekTracker");
        Trek trek = new Trek(xml);
        createWidget(trek);
    }

    // Other methods
    private void loadMyTreksData()
    {
        // Fresh lists replace the old ones on each call, so the click handler always reads the
        // data behind the current adapter.
        mLabels = new ArrayList<Map<String, String>>();
        mTreks = new ArrayList<List<Map<String, Object>>>();
        Map<String, String> label;

        // Load each Label's data into a Map
        List<String> myTrekLabels = TreKing.I().mMyTreks.mLabels;
        mLog.I("Loading " + myTrekLabels.size() + " labels");
        for (int i = 0; i < myTrekLabels.size(); i++)
        {
            // Store the label to the map
            String labelString = myTrekLabels.get(i);
            label = new HashMap<String, String>();
            label.put(LABEL, labelString);
            mLabels.add(label);

            // Now load the trek data
            mLog.I("Loading label " + labelString);
            List<Map<String, Object>> trekDataList = new ArrayList<Map<String, Object>>();
            Map<String, Object> trekMap;

            // Each label's treks come from My Treks in list order, and that order sets the child
            // positions.
            List<Trek> treks = TreKing.I().mMyTreks.getTreksForLabel(labelString);
            mLog.I("Loading " + treks.size() + " treks for this label");
            for (int j = 0; j < treks.size(); j++)
            {
                trekMap = new HashMap<String, Object>();
                trekMap.put(TREK_KEY, treks.get(j));
                trekMap.put(TREK_NAME, treks.get(j).getName());

                // Add the Trek data
                trekDataList.add(trekMap);
            }

            // Add the Trek data and label to the outer map
            mTreks.add(trekDataList);
        }

        // Create the adapter and render the data
        int[] to = {R.id.tv_trek_widget_list_item};
        String[] labelsFrom = {LABEL};
        String[] treksFrom = {TREK_NAME};
        // Groups and children each bind one key to the same TextView ID, each inside its own row
        // layout.
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this,
                                                                              mLabels,
                                                                              R.layout.wdg_single_trek_label_list_item,
                                                                              labelsFrom,
                                                                              to,
                                                                              mTreks,
                                                                              R.layout.wdg_single_trek_list_item,
                                                                              treksFrom,
                                                                              to);

        // Apply the adapter
        ((ExpandableListView)findViewById(android.R.id.list)).setAdapter(adapter);
    }

    private void createWidget(Trek trek)
    {
        // Create the data for the new widget
        int id = getWidgetID();
        SeekBar sb = (SeekBar)findViewById(R.id.sb_transparency_scale);
        // The fraction at the moment of the click is stored; for example, progress 32 of a max of
        // 128 gives 0.25.
        float alpha = (float)sb.getProgress() / sb.getMax();
        SingleTrekWidgetInstance instance = new SingleTrekWidgetInstance(id,
                                                                         alpha,
                                                                         trek);

        // Save the data
        SingleTrekWidgetProvider.saveToFile(instance);

        // And perform an update
        instance.reset(this);

        // Now report success
        Intent resultValue = new Intent();
        // The widget host needs this ID returned with RESULT_OK to keep the widget it is placing.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private int getWidgetID()
    {
        // Falls back to INVALID_APPWIDGET_ID if the intent's extras lack a widget ID.
        return getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                              AppWidgetManager.INVALID_APPWIDGET_ID);
    }

}
