/*
 * Base class for a folder rooted at a settable File: it resolves names against that root and
 * passes reads, writes and deletes to FileHelper.
 */
package core.lib;

import core.lib.log.Logger;

import java.io.File;
import java.io.FileInputStream;

public abstract class Directory {

	protected static final Logger mLog = Logger.getLogger();

	private File mRoot;

	public File getRoot() {
		return mRoot;
	}

	public void setRoot(File root) {
		mRoot = root;
	}

	public StringBuilder getData(String name, int lines, boolean first) {
		FileInputStream fis = getFileInputStream(name);
		// A missing or unopenable file gives null; lines and first select all, the first N or the
		// last N lines, as in FileHelper.getData.
		return (fis == null ? null : FileHelper.getData(fis, lines, first));
	}

	public StringBuilder getData(String name) {
		return getData(name, 0, true);
	}

	/**
	 * Each segment nests under the previous one, so getFile("a", "b") is root/a/b; with no
	 * segments the root itself is returned.
	 */
	public File getFile(String... path) {
		File file = mRoot;
		for (String p : path)
			file = new File(file, p);
		return file;
	}

	public FileInputStream getFileInputStream(String... path) {		
		return FileHelper.getFileInputStream(getFile(path));
	}

	public boolean saveToFile(StringBuilder buf, String fileName, boolean isAppend) {
		return FileHelper.saveToFile(buf, new File(mRoot, fileName), isAppend);
	}

	public boolean saveToFile(StringBuilder buf, String fileName) {
		return saveToFile(buf, fileName, false);
	}

	public boolean delete() {
		return FileHelper.deleteDirectory(mRoot);
	}

	/**
	 * Removes only an entry directly under the root, and File.delete does not remove a folder that
	 * still has content.
	 */
	public boolean delete(String name) {
		File fileToBeDeleted = new File(mRoot, name);
		return fileToBeDeleted.delete();
	}

}
