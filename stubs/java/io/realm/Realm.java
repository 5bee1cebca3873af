// Stand-in for Realm (io.realm.Realm): an object store keeping each object's fields as text in the file at getPath().
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * The file is a properties text: for the object at index i, the key "i.class" names its class and
 * "i.field" holds each non-null field (a String as is, a Date as milliseconds). Each instance reads
 * the file when it is got and when a transaction begins; commitTransaction writes it.
 */
public class Realm
{
	static File sFilesDir;
	private static RealmConfiguration sDefaultConfiguration;

	private final RealmConfiguration mConfiguration;
	private List<RealmModel> mObjects;
	private boolean mInTransaction;

	private Realm(RealmConfiguration configuration)
	{
		mConfiguration = configuration;
		mObjects = read();
	}

	public static void init(Context context)
	{
		sFilesDir = context.getFilesDir();
		sDefaultConfiguration = new RealmConfiguration.Builder().build();
	}

	public static void setDefaultConfiguration(RealmConfiguration configuration)
	{
		sDefaultConfiguration = configuration;
	}

	public static Object getDefaultModule()
	{
		return new DefaultRealmModule();
	}

	/**
	 * Makes a new instance on every call, where the library returns one cached, reference-counted
	 * instance per thread.
	 */
	public static Realm getDefaultInstance()
	{
		if (sDefaultConfiguration == null)
			throw new IllegalStateException("Call Realm.init(Context) before getting a Realm");
		return new Realm(sDefaultConfiguration);
	}

	public String getPath()
	{
		return mConfiguration.mFile.getAbsolutePath();
	}

	/**
	 * Nothing stays open: the file is opened only while it is read or written.
	 */
	public void close()
	{
	}

	/**
	 * Rereads the file, dropping any uncommitted changes, where the library throws when a
	 * transaction is already open.
	 */
	public void beginTransaction()
	{
		mObjects = read();
		mInTransaction = true;
	}

	/**
	 * Writes even with no transaction begun, where the library throws IllegalStateException.
	 */
	public void commitTransaction()
	{
		write(mObjects);
		mInTransaction = false;
	}

	/**
	 * Replaces the stored object of the same class and primary key, in its place, or adds it.
	 */
	public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags)
	{
		checkInTransaction();
		Field key = primaryKey(object.getClass());
		Object value = getField(object, key);
		for (int i = 0; i < mObjects.size(); i++)
		{
			RealmModel stored = mObjects.get(i);
			if (stored.getClass() == object.getClass() && Objects.equals(getField(stored, key), value))
			{
				// Stores and returns the caller's own object, not the managed copy the library
				// returns, so changes made to it before commit are written too.
				mObjects.set(i, object);
				return object;
			}
		}
		mObjects.add(object);
		return object;
	}

	public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects, ImportFlag... flags)
	{
		List<E> copies = new ArrayList<>();
		for (E object : objects)
			copies.add(copyToRealmOrUpdate(object, flags));
		return copies;
	}

	public void delete(Class<? extends RealmModel> clazz)
	{
		checkInTransaction();
		mObjects.removeIf(object -> object.getClass() == clazz);
	}

	/**
	 * A snapshot of the objects held now; the library's query results follow later writes.
	 */
	public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz)
	{
		List<E> objects = new ArrayList<>();
		for (RealmModel object : mObjects)
		{
			if (object.getClass() == clazz)
				objects.add(clazz.cast(object));
		}
		return new RealmQuery<>(objects);
	}

	private void checkInTransaction()
	{
		if (!mInTransaction)
			throw new IllegalStateException("Realm data can only be changed inside a transaction");
	}

	/**
	 * The objects in the file, which is created empty when missing. A file that no longer matches
	 * the classes is deleted when the configuration allows it.
	 */
	private List<RealmModel> read()
	{
		File file = mConfiguration.mFile;
		Properties properties = new Properties();
		synchronized (Realm.class)
		{
			if (!file.exists())
				write(new ArrayList<>());
			try (InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		try
		{
			List<RealmModel> objects = new ArrayList<>();
			for (int i = 0; properties.containsKey(i + ".class"); i++)
			{
				RealmModel object = (RealmModel) Class.forName(properties.getProperty(i + ".class")).getConstructor().newInstance();
				for (Field field : fields(object.getClass()))
					field.set(object, null);
				objects.add(object);
			}
			for (String key : properties.stringPropertyNames())
			{
				int dot = key.indexOf('.');
				String name = key.substring(dot + 1);
				if (name.equals("class"))
					continue;
				RealmModel object = objects.get(Integer.parseInt(key.substring(0, dot)));
				Field field = field(object.getClass(), name);
				String text = properties.getProperty(key);
				if (field.getType() == String.class)
					field.set(object, text);
				else if (field.getType() == Date.class)
					field.set(object, new Date(Long.parseLong(text)));
				else
					throw new IllegalArgumentException("Field type not stored: " + field);
			}
			return objects;
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			if (!mConfiguration.mDeleteRealmIfMigrationNeeded)
				throw new IllegalStateException("Objects in " + file + " do not match their classes", e);
			file.delete();
			write(new ArrayList<>());
			return new ArrayList<>();
		}
	}

	private void write(List<RealmModel> objects)
	{
		Properties properties = new Properties();
		for (int i = 0; i < objects.size(); i++)
		{
			RealmModel object = objects.get(i);
			properties.setProperty(i + ".class", object.getClass().getName());
			for (Field field : fields(object.getClass()))
			{
				Object value = getField(object, field);
				// Only String and Date values are stored; the library also stores numbers,
				// booleans, byte arrays and linked objects.
				if (value instanceof Date)
					properties.setProperty(i + "." + field.getName(), Long.toString(((Date) value).getTime()));
				else if (value instanceof String)
					properties.setProperty(i + "." + field.getName(), (String) value);
				else if (value != null)
					throw new IllegalArgumentException("Field type not stored: " + field);
			}
		}
		synchronized (Realm.class)
		{
			try (OutputStream out = new FileOutputStream(mConfiguration.mFile))
			{
				properties.store(out, null);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot write " + mConfiguration.mFile, e);
			}
		}
	}

	/**
	 * The stored fields: those of the class and its superclasses below RealmObject, not static or
	 * transient.
	 */
	private static List<Field> fields(Class<?> clazz)
	{
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic())
				{
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static Field field(Class<?> clazz, String name)
	{
		for (Field field : fields(clazz))
		{
			if (field.getName().equals(name))
				return field;
		}
		throw new IllegalArgumentException(clazz.getName() + " has no stored field " + name);
	}

	private static Field primaryKey(Class<?> clazz)
	{
		for (Field field : fields(clazz))
		{
			if (field.isAnnotationPresent(PrimaryKey.class))
				return field;
		}
		throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey to update by");
	}

	static Object getField(Object object, String name)
	{
		return getField(object, field(object.getClass(), name));
	}

	private static Object getField(Object object, Field field)
	{
		try
		{
			return field.get(object);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
