// Stand-in for Realm's RealmConfiguration: the file a Realm keeps its objects in, under the app's files folder.
package io.realm;

import java.io.File;

public class RealmConfiguration
{
	final File mFile;
	final boolean mDeleteRealmIfMigrationNeeded;

	private RealmConfiguration(File file, boolean deleteRealmIfMigrationNeeded)
	{
		mFile = file;
		mDeleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
	}

	public static class Builder
	{
		private boolean mDeleteRealmIfMigrationNeeded;

		public Builder()
		{
			if (Realm.sFilesDir == null)
				throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
		}

		/**
		 * The app's modules all declare allClasses, so every RealmModel class may be stored and the
		 * modules need not be kept.
		 */
		public Builder modules(Object baseModule, Object... additionalModules)
		{
			return this;
		}

		/**
		 * A file whose objects no longer match their classes is then deleted instead of failing.
		 */
		public Builder deleteRealmIfMigrationNeeded()
		{
			mDeleteRealmIfMigrationNeeded = true;
			return this;
		}

		public RealmConfiguration build()
		{
			return new RealmConfiguration(new File(Realm.sFilesDir, "default.realm"), mDeleteRealmIfMigrationNeeded);
		}
	}
}
