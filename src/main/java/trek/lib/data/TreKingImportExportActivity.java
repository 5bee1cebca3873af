/*
 * Picks the data that import and export move: four user-data objects and the app settings, each as
 * a file in the app directory, plus the Realm database file. The base class takes the list from
 * getTaskInfo and returns one result per entry, in the same order. So result i belongs to
 * mUserDataList entry i, and the entry after them is the database. After an import, each object
 * whose file was transferred is reloaded, and both operations show their results in a dialog.
 */
package trek.lib.data;

import android.os.Bundle;
import android.view.Menu;

import core.lib.App;
import core.lib.AppDirectory;
import core.lib.data.CloudStore;
import core.lib.data.ImportExportActivity;
import core.lib.data.ImportExportResultDialog;
import core.lib.data.UserData;
import core.lib.hack.Result;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import trek.lib.R;
import trek.lib.TreKing;
import trek.lib.hack.SavedDirections;
import trek.lib.hack.SavedQueries;

public class TreKingImportExportActivity extends ImportExportActivity {

  private static final String DIALOG_TAG_IMPORT_COMPLETE = "Import Complete";
  private static final String DIALOG_TAG_EXPORT_COMPLETE = "Export Complete";
  private static final String REALM_DATABASE_FILE_NAME = "Database.db";

  /**
   * The order here sets the order of the file list and of the results, so both completion handlers
   * match them by index.
   */
  private List<UserData> mUserDataList = new ArrayList<UserData>();

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    mUserDataList.add( TreKing.I().mMyTreks );
    mUserDataList.add( TreKing.I().getFavoriteRoutes() );
    mUserDataList.add( SavedQueries.I() );
    mUserDataList.add( SavedDirections.I() );
    mUserDataList.add( TreKingAppSettings.I() );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    addHelpOption( R.string.help_import_export, menu );
    return super.onCreateOptionsMenu( menu );
  }

  @Override
  protected List<CloudStore.FileInfo> getTaskInfo() {
    List<CloudStore.FileInfo> infoList = new ArrayList<CloudStore.FileInfo>();
    for ( UserData userData: mUserDataList ) {
      String fileName = userData.getAppUniqueFileName();
      infoList.add( new CloudStore.FileInfo( AppDirectory.I().getFile( fileName ), fileName ) );
    }
    // The Realm instance is opened only to read its file path and is closed right away. The file
    // is transferred under the fixed name "Database.db" whatever its real name is.
    Realm realm = Realm.getDefaultInstance();
    infoList.add( new CloudStore.FileInfo( new File( realm.getPath() ), REALM_DATABASE_FILE_NAME ) );
    realm.close();
    return infoList;
  }

  @Override
  protected void onImportCompleted( CloudStore cloudStore, List<Result<Void>> result ) {
    ImportExportResultDialog dialog = new ImportExportResultDialog();
    for ( int i = 0; i < mUserDataList.size(); i++ ) {
      Result<Void> resultCode = result.get( i );
      UserData userData = mUserDataList.get( i );
      // Only a successful transfer is reloaded. If load returns false, the successful result is
      // replaced by a failure with a summary and details, so the dialog reports it.
      if ( resultCode.getResultCode() == Result.RESULT_OK ) {
        if ( ! userData.load( false, true ) ) {
          String failedSummary   = App.I().getString( R.string.import_export_result_failed_summary );
          String failedDetails   = App.I().getString( R.string.import_result_failed_to_load );
          resultCode = new Result<>( failedSummary, failedDetails );
        }
      }
      dialog.addEntry( userData.getName(), resultCode.getErrorMessage(), resultCode.getResultCode() );
    }
    // The result list must have exactly one entry more than mUserDataList.
    Result<Void> resultCode = result.get( mUserDataList.size() );    // this is the database result
    dialog.addEntry( getString( R.string.import_export_app_database ), resultCode.getErrorMessage(), resultCode.getResultCode() );
    dialog.setTitle( R.string.import_result_dialog_title );
    showDialog( dialog, DIALOG_TAG_IMPORT_COMPLETE );
  }

  @Override
  protected void onExportCompleted( CloudStore cloudStore, List<Result<Void>> result ) {
    // Export only reports each result; nothing is reloaded.
    ImportExportResultDialog dialog = new ImportExportResultDialog();
    for ( int i = 0; i < mUserDataList.size(); i++ ) {
      Result<Void> resultCode = result.get( i );
      UserData userData = mUserDataList.get( i );
      dialog.addEntry( userData.getName(), resultCode.getErrorMessage(), resultCode.getResultCode() );
    }
    Result<Void> resultCode = result.get( mUserDataList.size() );    // this is the database result
    dialog.addEntry( getString( R.string.import_export_app_database ), resultCode.getErrorMessage(), resultCode.getResultCode() );
    dialog.setTitle( R.string.export_result_dialog_title );
    showDialog( dialog, DIALOG_TAG_EXPORT_COMPLETE );
  }
}
