/*
 * Shows one cloud backend as a row with an icon, a name, import and export buttons, an unlink icon
 * and a sync spinner. The constructor reads styled attributes, creates the backend from a class
 * name, and on any failure marks the row as not compatible. Otherwise it subscribes to the
 * backend's state events and turns the four taps into events carrying the backend. Two handlers
 * share the visibility of the unlink icon: sync status sets the spinner and whether the buttons
 * are enabled, and enabled state sets the configure text and whether the buttons are visible.
 */
package core.lib.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.Event;
import core.lib.R;
import core.lib.log.Logger;

/**
 * The View that is shown in the Import Export view Cloud Store Section for each cloud store
 */
@SuppressLint({ "ShowToast", "SetTextI18n" })
public class CloudStoreView extends FrameLayout
{
    //region Constants, Members, Properties and Creation
	private static final Logger sLog = Logger.getLogger();

    public final Event<CloudStore> EvOnConfigureClicked  = new Event<>();
    public final Event<CloudStore> EvOnImportClicked  = new Event<>();
    public final Event<CloudStore> EvOnExportClicked  = new Event<>();
    public final Event<CloudStore> EvOnUnlinkClicked  = new Event<>();

    private CloudStore mCloudStore = null;
    public CloudStore getCloudStore() { return mCloudStore; }

    // This constructor inflates nothing and creates no backend, so getCloudStore returns null for
    // a view built this way.
    public CloudStoreView(Context context) { super(context); }
    public CloudStoreView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public CloudStoreView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        inflate(context, R.layout.import_export_cloud_provider, this);
        // The finally block recycles this TypedArray on every exit path, including the edit-mode
        // return and each failure.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CloudStoreView);

        TextView providerName = findViewById(R.id.tv_import_export_provider_name);
        // Shows the attribute's name at first. Once the backend loads, its own getName replaces
        // it.
        providerName.setText(a.getString(R.styleable.CloudStoreView_cloudProviderName));
        ((ImageView) findViewById(R.id.iv_import_export_provider_icon)).setImageDrawable(a.getDrawable(R.styleable.CloudStoreView_cloudProviderIcon));
        ((TextView) findViewById(R.id.tv_import_export_provider_tradmark)).setText(a.getString(R.styleable.CloudStoreView_cloudProviderTrademark));
        String className = a.getString(R.styleable.CloudStoreView_cloudProviderClassName);

        try
        {
            // In the layout editor the view keeps the attribute values, and no backend or
            // listeners are set up.
            if (isInEditMode()) { return; } // Don't load the cloud store in the layout editor

            // A missing attribute gives a null class name, and Class.forName then throws. That
            // case, like a class that is not a CloudStore, ends in the Exception branch.
            mCloudStore = (CloudStore)Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            sLog.X("Failed to create CloudStore instance for class " + className, e);
            disable();
            return;
        }
        catch (UnsatisfiedLinkError e)
        {
            // Errors are not Exceptions, so linkage and class-loading failures need their own
            // branches. These narrower catches have to come before the general Error catch.
            sLog.X("Failed to Link " + className, e);
            disable();
            return;
        }
        catch (NoClassDefFoundError e)
        {
            sLog.X("Failed to load class " + className, e);
            disable();
            return;
        }
        catch (Error e)
        {
            // Any other error still lets the view load, but shows the cloud store as
            // not compatible with this device.
            sLog.X("Unexpected error occurred loading " + className, e);
            disable();
            return;
        }
        finally
        {
            a.recycle();
        }

        // The backend's own name replaces the attribute text.
        providerName.setText(mCloudStore.getName());
        // The handler ignores the passed value and asks the backend again, so the view always
        // reflects the current state.
        mCloudStore.EvEnabledStateChanged.add(new Event.Handler<Boolean>()
        {
            @Override
            public void handle(Boolean enabled)
            {
                onCloudStoreConfiguredStateChanged();
            }
        });

        mCloudStore.EvSyncStatusChanged.add(new Event.Handler<Boolean>()
        {
            @Override
            public void handle(Boolean enabled)
            {
                onCloudStoreSyncStatusChanged();
            }
        });

        // A tap on the row asks for configuration. The configured-state handler disables the row
        // once the backend is enabled.
        findViewById(R.id.ll_import_export_provider_root).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EvOnConfigureClicked.fire(mCloudStore);
            }
        });

        findViewById(R.id.btn_import).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EvOnImportClicked.fire(mCloudStore);
            }
        });

        findViewById(R.id.btn_export).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EvOnExportClicked.fire(mCloudStore);
            }
        });

        findViewById(R.id.iv_import_export_unlink).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EvOnUnlinkClicked.fire(mCloudStore);
            }
        });

        // Runs both handlers once so the first layout matches the backend's state. They would
        // otherwise run only on a later event.
        onCloudStoreSyncStatusChanged(); // To make sure everything is showing properly when the view is loaded
        onCloudStoreConfiguredStateChanged();
    }
    //endregion

    //region UI Handling
    private void onCloudStoreSyncStatusChanged()
    {
        sLog.logMethod(mCloudStore);

        View progressSpinner = findViewById(R.id.pb_import_export_cloud_store_syncing);
        View buttons = findViewById(R.id.ll_import_export_buttons);
        View unlink = findViewById(R.id.iv_import_export_unlink);

        // While syncing, unlink is hidden and the buttons are disabled. When syncing stops, unlink
        // reappears only if the store is enabled, which leaves the GONE set by the
        // configured-state handler untouched.
        if (mCloudStore.isSyncing())
        {
            unlink.setVisibility(INVISIBLE);
            progressSpinner.setVisibility(VISIBLE);
            AndroidUtil.setViewEnabled(buttons, false);
        }
        else
        {
            if (mCloudStore.isEnabled()) { unlink.setVisibility(VISIBLE); }
            progressSpinner.setVisibility(INVISIBLE);
            AndroidUtil.setViewEnabled(buttons, true);
        }

        // Asks for a redraw 500 ms later, after the visibility changes.
        postInvalidateDelayed(500);
    }

    private void onCloudStoreConfiguredStateChanged()
    {
        sLog.logMethod(mCloudStore);

        View row = findViewById(R.id.ll_import_export_provider_root);
        View configure = findViewById(R.id.tv_import_export_tap_to_configure);
        View unlink = findViewById(R.id.iv_import_export_unlink);
        View buttons = findViewById(R.id.ll_import_export_buttons);
        // Enabled: the configure prompt is hidden and the buttons are shown. Not enabled: the
        // prompt is shown, the buttons and unlink are gone, and the row is tappable only while not
        // syncing.
        if (mCloudStore.isEnabled())
        {
            sLog.D(mCloudStore + " is enabled");
            row.setEnabled(false);
            configure.setVisibility(GONE);
            buttons.setVisibility(VISIBLE);
            if (!mCloudStore.isSyncing()) { unlink.setVisibility(VISIBLE); }
        }
        else
        {
            sLog.D(mCloudStore + " is not enabled");
            row.setEnabled(!mCloudStore.isSyncing());
            configure.setVisibility(VISIBLE);
            unlink.setVisibility(GONE);
            buttons.setVisibility(GONE);
        }
    }
    //endregion

    // region Error Handling
    private void disable()
    {
        ((TextView) findViewById(R.id.tv_import_export_tap_to_configure)).setText("Not compatible with this device.");
        findViewById(R.id.iv_import_export_unlink).setVisibility(GONE);
        findViewById(R.id.pb_import_export_cloud_store_syncing).setVisibility(GONE);
        findViewById(R.id.ll_import_export_buttons).setVisibility(GONE);

        // After a failed load, getCloudStore returns this NullCloudStore instead of null. No
        // listeners are attached in that case.
        mCloudStore = new NullCloudStore();
    }
    //endregion
}
