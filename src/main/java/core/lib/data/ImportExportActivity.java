/*
 * Lets the user link cloud-store providers and confirm an import, export or unlink against one of
 * them. Each child of the provider layout is a CloudStoreView; its click events record that
 * child's index in mSelectedCloudStoreIndex, then either start account linking or show a
 * ConfirmationDialog whose ID picks the action in onConfirmed or onCanceled. A confirmed import or
 * export runs as an ActivityTask over the files from getTaskInfo, and its completion handler logs
 * the StopWatch duration and passes the per-file results to onImportCompleted or
 * onExportCompleted. Running tasks and the selected index survive activity recreation, and back
 * navigation tells the caller whether an import completed.
 */
package core.lib.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import core.lib.ActivityTask;
import core.lib.App;
import core.lib.Event;
import core.lib.R;
import core.lib.StopWatch;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.ConfirmationDialog;
import core.lib.hack.Result;
import core.lib.log.Logger;

import java.util.List;

public abstract class ImportExportActivity extends BaseActivity implements ConfirmationDialog.Listener
{
	/**
	 * Taken from RESULT_FIRST_USER so the caller can tell it apart from RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_IMPORTED = RESULT_FIRST_USER;

	// Task IDs
	private static final String TASK_CLOUD_IMPORT = "TaskCloudImport";
	/**
	 * Keys under which startTask registers each task through init and onCreate finds it again
	 * through ActivityTask.transfer.
	 */
	private static final String TASK_CLOUD_EXPORT = "TaskCloudExport";

	// Dialog IDs
	private static final int DIALOG_ID_IMPORT = 0;
	/**
	 * Passed to ConfirmationDialog.setID and handed back to onConfirmed and onCanceled to pick the
	 * action.
	 */
	private static final int DIALOG_ID_EXPORT = 1;
	private static final int DIALOG_ID_UNLINK = 2;

	// Saved Instance State Keys
	private static final String STATE_KEY_DID_DO_IMPORT = "DidDoImport";
	private static final String STATE_SELECTED_CLOUD_STORE_INDEX = "SelectedCloudStoreIndex";

	private static final Logger mLog = Logger.getLogger();
	/**
	 * One watch shared by import and export; it is restarted in startTask and read by whichever
	 * completion handler runs.
	 */
	private final StopWatch mStopWatch = new StopWatch();

	/////////////////////////////////////////////////////////////////////////
	// State
	/////////////////////////////////////////////////////////////////////////
	private boolean mDidDoImport = false;
	/**
	 * Runs when an import task finishes. mDidDoImport is set before the subclass callback, so a
	 * back press from inside that callback already reports RESULT_IMPORTED.
	 */
	private Event.Handler<List<Result<Void>>> mImportTaskHandler = new Event.Handler<List<Result<Void>>>()
	{
		@Override
		public void handle(List<Result<Void>> fileResults)
		{
			// Relies on mSelectedCloudStoreIndex still naming the store the task ran on;
			// onConfirmed leaves it set and instance state carries it across recreation.
			String providerName = getSelectedCloudStore().getName();
			long duration = mStopWatch.getElapsedTime();
			Analytics.I().trackEvent("Import / Export", "Completed Import", providerName, duration);

			mDidDoImport = true;
			onImportCompleted(getSelectedCloudStore(), fileResults);
		}
	};
	private Event.Handler<List<Result<Void>>> mExportTaskHandler = new Event.Handler<List<Result<Void>>>()
	{
		@Override
		public void handle(List<Result<Void>> fileResults)
		{
			String providerName = getSelectedCloudStore().getName();
			long duration = mStopWatch.getElapsedTime();
			Analytics.I().trackEvent("Import / Export", "Completed Export", providerName, duration);

			onExportCompleted(getSelectedCloudStore(), fileResults);
		}
	};
	/**
	 * Index of the chosen child in the provider layout, -1 when nothing is chosen. Click handlers
	 * set it, onCanceled clears it, and getSelectedCloudStore reads it.
	 */
	private int mSelectedCloudStoreIndex = -1;

	/////////////////////////////////////////////////////////////////////////
	// ImportExportActivity implementation
	/////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_export_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.import_export_activity_title);

		// The cast is unconditional, so every child of this layout must be a CloudStoreView.
		LinearLayout llCloudStoreProviders = findViewById(R.id.ll_import_export_cloud_store_providers);
		for (int i = 0; i < llCloudStoreProviders.getChildCount(); ++i)
		{
			CloudStoreView cloudStoreView = (CloudStoreView) llCloudStoreProviders.getChildAt(i);
			initCloudStore(cloudStoreView);
		}

		// Reattach the completion handlers to tasks still running from a previous instance.
		ActivityTask importTask = ActivityTask.transfer(TASK_CLOUD_IMPORT, this);
		if (importTask != null)
		{
			CloudImportTask importTaskInit = (CloudImportTask) importTask;
			// Handlers from the destroyed instance still point at the old activity; clearing them
			// first means only this instance's handler receives the result.
			importTaskInit.EvTaskCompleted.removeAllHandlers();
			importTaskInit.EvTaskCompleted.add(mImportTaskHandler);
		}

		ActivityTask exportTask = ActivityTask.transfer(TASK_CLOUD_EXPORT, this);
		if (exportTask != null)
		{
			CloudExportTask exportTaskInit = (CloudExportTask) exportTask;
			exportTaskInit.EvTaskCompleted.removeAllHandlers();
			exportTaskInit.EvTaskCompleted.add(mExportTaskHandler);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Tell the caller whether an import was done.
		setResult(mDidDoImport ? RESULT_IMPORTED : RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		mLog.logMethod();
		super.onSaveInstanceState(outState);

		// Both values are restored in onRestoreInstanceState, so a task finishing after recreation
		// reports to the same store.
		outState.putBoolean(STATE_KEY_DID_DO_IMPORT, mDidDoImport);

		outState.putInt(STATE_SELECTED_CLOUD_STORE_INDEX, mSelectedCloudStoreIndex);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
	{
		mLog.logMethod();
		super.onRestoreInstanceState(savedInstanceState);

		// Bundle getters return false and 0 for a missing key.
		mDidDoImport = savedInstanceState.getBoolean(STATE_KEY_DID_DO_IMPORT);

		mSelectedCloudStoreIndex = savedInstanceState.getInt(STATE_SELECTED_CLOUD_STORE_INDEX);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Notify each cloud store provider that the activity started.
		LinearLayout llCloudStoreProviders = findViewById(R.id.ll_import_export_cloud_store_providers);
		for (int i = 0; i < llCloudStoreProviders.getChildCount(); ++i)
		{
			CloudStoreView cloudStoreView = (CloudStoreView) llCloudStoreProviders.getChildAt(i);
			cloudStoreView.getCloudStore().onActivityStarted(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Notify each cloud store provider that the activity stopped.
		LinearLayout llCloudStoreProviders = findViewById(R.id.ll_import_export_cloud_store_providers);
		for (int i = 0; i < llCloudStoreProviders.getChildCount(); ++i)
		{
			CloudStoreView cloudStoreView = (CloudStoreView) llCloudStoreProviders.getChildAt(i);
			cloudStoreView.getCloudStore().onActivityStopped(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only delegates; no items of its own are added.
		return super.onCreateOptionsMenu(menu);
	}

	/////////////////////////////////////////////////////////////////////////
	// Protected Methods
	/////////////////////////////////////////////////////////////////////////
	protected abstract void onImportCompleted(CloudStore cloudStore, List<Result<Void>> fileResults);
	/**
	 * Called from the task completion handlers with one Result per processed file.
	 */
	protected abstract void onExportCompleted(CloudStore cloudStore, List<Result<Void>> fileResults);

	/////////////////////////////////////////////////////////////////////////
	// Private Methods
	/////////////////////////////////////////////////////////////////////////
	private void initCloudStore(CloudStoreView cloudStoreView)
	{
		// The index is recorded before linking starts because onActivityResult later finds the
		// store through getSelectedCloudStore.
		cloudStoreView.EvOnConfigureClicked.add(new Event.Handler<CloudStore>()
		{
			@Override
			public void handle(CloudStore cloudStore)
			{
				String providerName = cloudStore.getName();
				Analytics.I().trackEvent("Import / Export", "Clicked Cloud Provider", providerName);

				mSelectedCloudStoreIndex = getCloudStoreIndex(cloudStore);
				cloudStore.onAccountLinkStarted(ImportExportActivity.this);
			}
		});

		// Do import
		cloudStoreView.EvOnImportClicked.add(new Event.Handler<CloudStore>()
		{
			@Override
			public void handle(CloudStore cloudStore)
			{
				String providerName = cloudStore.getName();
				Analytics.I().trackEvent("Import / Export", "Clicked Import", providerName);

				// Stored before the dialog opens, since onConfirmed and onCanceled read the
				// selected store rather than receiving it.
				mSelectedCloudStoreIndex = getCloudStoreIndex(cloudStore);

				int dialogId = DIALOG_ID_IMPORT;
				String title = getString(R.string.import_confirmation_dialog_title);
				String message = getString(R.string.import_confirmation_dialog_message, cloudStore.getName());

				ConfirmationDialog dialog = new ConfirmationDialog();

				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(title).setMessage(message).setID(dialogId);
				// Shown without a tag; the dialog ID alone tells the listener which action was
				// confirmed.
				dialog.show(ImportExportActivity.this.getSupportFragmentManager(), null);
			}
		});

		// Do export
		cloudStoreView.EvOnExportClicked.add(new Event.Handler<CloudStore>()
		{
			@Override
			public void handle(CloudStore cloudStore)
			{
				String providerName = cloudStore.getName();
				Analytics.I().trackEvent("Import / Export", "Clicked Export", providerName);

				mSelectedCloudStoreIndex = getCloudStoreIndex(cloudStore);

				int dialogId = DIALOG_ID_EXPORT;
				String title = getString(R.string.export_confirmation_dialog_title);
				String message = getString(R.string.export_confirmation_dialog_message, cloudStore.getName());

				ConfirmationDialog dialog = new ConfirmationDialog();

				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(title).setMessage(message).setID(dialogId);
				dialog.show(ImportExportActivity.this.getSupportFragmentManager(), null);
			}
		});

		// Unlink
		cloudStoreView.EvOnUnlinkClicked.add(new Event.Handler<CloudStore>()
		{
			@Override
			public void handle(CloudStore cloudStore)
			{
				String providerName = cloudStore.getName();
				Analytics.I().trackEvent("Import / Export", "Clicked Disable", providerName);

				mSelectedCloudStoreIndex = getCloudStoreIndex(cloudStore);

				int dialogId = DIALOG_ID_UNLINK;
				// Unlike import and export, the provider name goes into the title here, and the
				// message takes no argument.
				String title = getString(R.string.unlink_confirmation_dialog_title, cloudStore.getName());
				String message = getString(R.string.unlink_confirmation_dialog_message);

				ConfirmationDialog dialog = new ConfirmationDialog();

				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(title).setMessage(message).setID(dialogId);
				dialog.show(ImportExportActivity.this.getSupportFragmentManager(), null);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// We use RESULT_OK in this case to determine whether an account was linked or not (not related to import/export results).
		if (resultCode == RESULT_OK)
		{
			mLog.I("Linked");
			// Every result is read as the outcome of the linking step, whatever the request code.
			getSelectedCloudStore().onAccountLinked();

			String providerName = getSelectedCloudStore().getName();
			Analytics.I().trackEvent("Import / Export", "Enabled Cloud Provider", providerName);
		}
		else
		{
			// Any code other than RESULT_OK, including RESULT_CANCELED, is passed on as a canceled
			// link.
			mLog.I("Failed");
			getSelectedCloudStore().onAccountLinkCanceled();
		}
	}

	@Override
	public void onConfirmed(int id)
	{
		// Looked up before the switch, so a selected store is needed even for an ID that matches
		// no case.
		String providerName = getSelectedCloudStore().getName();

		switch (id)
		{
			case DIALOG_ID_IMPORT:
			{
				Analytics.I().trackEvent("Import / Export", "Confirmed Import", providerName);

				// The version code is saved right after the task is started, not when it
				// completes.
				startTask(new CloudImportTask(), TASK_CLOUD_IMPORT, mImportTaskHandler);

				App.I().getAppSettings().saveCurrentAppVersionCode();
				break;
			}
			case DIALOG_ID_EXPORT:
			{
				Analytics.I().trackEvent("Import / Export", "Confirmed Export", providerName);

				// Flush the app settings before exporting.
				App.I().getAppSettings().save(false);

				// Started only after the settings flush above, so the export sees the saved
				// settings.
				startTask(new CloudExportTask(), TASK_CLOUD_EXPORT, mExportTaskHandler);
				break;
			}
			case DIALOG_ID_UNLINK:
			{
				Analytics.I().trackEvent("Import / Export", "Confirmed Disable", providerName);

				// No task is involved; the store unlinks directly.
				getSelectedCloudStore().unlinkAccount();
				break;
			}
		}
	}

	@Override
	public void onCanceled(int id)
	{
		String providerName = getSelectedCloudStore().getName();

		switch (id)
		{
			case DIALOG_ID_IMPORT:
			{
				Analytics.I().trackEvent("Import / Export", "Canceled Import", providerName);
				break;
			}
			case DIALOG_ID_EXPORT:
			{
				Analytics.I().trackEvent("Import / Export", "Canceled Export", providerName);
				break;
			}
			case DIALOG_ID_UNLINK:
			{
				Analytics.I().trackEvent("Import / Export", "Canceled Disable", providerName);
				break;
			}
		}

		// Cleared only on cancel; after a confirm the index must survive until the task handler
		// reads it.
		mSelectedCloudStoreIndex = -1;
	}

	/**
	 * Supplies the list of files each started task processes.
	 */
	protected abstract List<CloudStore.FileInfo> getTaskInfo();

	private CloudStore getSelectedCloudStore()
	{
		LinearLayout llCloudStoreProviders = findViewById(R.id.ll_import_export_cloud_store_providers);
		// getChildAt is given the stored index directly, so one of the click handlers must have
		// set it first.
		CloudStoreView cloudStoreView = (CloudStoreView) llCloudStoreProviders.getChildAt(mSelectedCloudStoreIndex);
		return cloudStoreView.getCloudStore();
	}

	/**
	 * Matches by reference, not equals, and returns -1 when no child holds this store. For the
	 * store in the third child the result is 2.
	 */
	private int getCloudStoreIndex(CloudStore cloudStore)
	{
		int index = -1;
		LinearLayout llCloudStoreProviders = findViewById(R.id.ll_import_export_cloud_store_providers);
		for (int i = 0; i < llCloudStoreProviders.getChildCount(); ++i)
		{
			CloudStoreView cloudStoreView = (CloudStoreView) llCloudStoreProviders.getChildAt(i);
			CloudStore cloudStoreInner = cloudStoreView.getCloudStore();

			if (cloudStoreInner == cloudStore)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Collects the files, attaches the completion handler, registers the task under its ID, then
	 * starts it on the selected store. The stopwatch starts last, so the recorded duration begins
	 * after start returns.
	 */
	private void startTask(CloudTask task, String taskId, Event.Handler<List<Result<Void>>> taskCompletedHandler)
	{
		List<CloudStore.FileInfo> fileInfos = getTaskInfo();

		task.EvTaskCompleted.add(taskCompletedHandler);
		task.init(taskId, this);
		task.start(getSelectedCloudStore(), fileInfos);

		mStopWatch.start();
	}
}
