package core.lib.data;

import core.lib.App;
import core.lib.AppDirectory;
import core.lib.SDCard;
import core.lib.Xml;
import core.lib.log.Logger;
import core.lib.xml.XML;
import core.lib.xml.XmlData;
import core.lib.xml.Xmlable;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Document;

/**
 * Base for user data stored as XML: a subclass supplies its content through Xmlable plus a file
 * name and a wipe step. Saving writes the same document to the app directory and to the SD card,
 * named with the app name in front of the file name; loading prefers the app-directory copy.
 * mNeedsLoading and mNeedsSaving let load and save skip work, and a .bak copy on the SD card
 * serves the backup methods.
 */
public abstract class UserData implements Xmlable
{
	public boolean mNeedsLoading = true;
	public boolean mNeedsSaving = false;

	public Logger mLog = Logger.getLogger();

	public abstract String getName();
	protected abstract String getFileName();
	protected abstract void wipe();

	public boolean save(File file)
	{
		mLog.I("Saving User Data: " + file);

		Document doc = Xml.createXmlDoc();
		doc.appendChild(toXmlElement(doc));

		return XML.save(doc, file);
	}

	/**
	 * The SD-card copy is written even if the app copy fails; mNeedsSaving is cleared only when
	 * both succeed, so a later save(true) tries again.
	 */
	public boolean save(String filename)
	{
		// Save in app folder and on SD card.
		File appFile = new File(AppDirectory.I().getRoot(), filename);
		boolean appSuccess = save(appFile);
		File sdCardFile = new File(SDCard.I().getRoot(), filename);
		boolean sdCardSuccess = save(sdCardFile);

		boolean success = appSuccess && sdCardSuccess;

		if (success)
			mNeedsSaving = false;

		return success;
	}

	public boolean load(boolean skipIfLoaded, boolean wipeFirst)
	{
		if ((skipIfLoaded) && (!mNeedsLoading))
		{
			return true;
		}
		else
		{
			String filename = getAppUniqueFileName();

			// Favor the app folder over the SD card, when we can.
			File file = AppDirectory.I().getFile(filename);
			if (file == null || file.exists() == false)
			{
				file = SDCard.I().getFile(filename);
				if (file == null || file.exists() == false)
				{
					return false;
				}

				// The data came only from the SD card, so it is flagged and the next save(true)
				// also writes the app-directory copy.
				mNeedsSaving = true;
			}

			return load(file, wipeFirst);
		}
	}

	public boolean save(boolean onlyIfNeeded)
	{
		if (onlyIfNeeded && !mNeedsSaving)
		{
			return true;
		}
		else
		{
			String filename = getAppUniqueFileName();
			return save(filename);
		}
	}

	public String getAppUniqueFileName()
	{
		String appName = App.I().getName();
		// With app name MyApp and file name items.xml this gives MyApp-items.xml, and the backup
		// becomes MyApp-items.xml.bak.
		return appName + "-" + getFileName();
	}

	public StringBuilder getData()
	{
		return AppDirectory.I().getData(getAppUniqueFileName());
	}

	public boolean saveBackup()
	{
		// Make sure the data is loaded before backing it up.
		load(true, true);
		return save(SDCard.I().getFile(getBackupFileName()));
	}

	public boolean restoreBackup()
	{
		boolean didRestore = load(SDCard.I().getFile(getBackupFileName()), true);
		if (didRestore)
		{
			// Flagged so the next save(true) writes the restored data to both primary files.
			mNeedsSaving = true;
		}

		return didRestore;
	}

	public boolean deleteBackup()
	{
		File backupFile = SDCard.I().getFile(getBackupFileName());

		return backupFile.delete();
	}

	public boolean backupExists()
	{
		File backupFile = SDCard.I().getFile(getBackupFileName());

		return backupFile.exists();
	}

	// Actual Loading / Saving

	protected boolean load(File file, boolean wipeFirst)
	{
		try
		{
			FileInputStream inStream = new FileInputStream(file);
			XmlData xmlData = new XmlData(inStream, true);

			// Wiping happens only after the file is opened and the XmlData built, so a missing
			// file leaves the current data in place.
			if (wipeFirst)
			{
				wipe();
			}
			fromXmlData(xmlData);
			mNeedsLoading = false;

			return true;
		}
		catch (Exception e)
		{
			mLog.X("Failed to open file " + file, e);
		}

		return false;
	}

	private String getBackupFileName()
	{
		return getAppUniqueFileName() + ".bak";
	}
}
