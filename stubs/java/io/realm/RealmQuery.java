// Stand-in for Realm's RealmQuery: filters and sorts the stored objects of one class by field.
package io.realm;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E>
{
	private final List<E> mObjects;

	RealmQuery(List<E> objects)
	{
		mObjects = objects;
	}

	/**
	 * Keeps the objects whose string field holds value; a null field matches nothing.
	 */
	public RealmQuery<E> contains(String fieldName, String value, Case casing)
	{
		final boolean ignoreCase = casing == Case.INSENSITIVE;
		final String part = ignoreCase ? value.toLowerCase(Locale.ROOT) : value;
		mObjects.removeIf(object -> {
			Object field = Realm.getField(object, fieldName);
			if (field == null)
				return true;
			String text = ignoreCase ? field.toString().toLowerCase(Locale.ROOT) : field.toString();
			return !text.contains(part);
		});
		return this;
	}

	/**
	 * Nulls come first in ascending order, last in descending order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RealmQuery<E> sort(String fieldName, Sort sortOrder)
	{
		Comparator<E> order = Comparator.comparing(object -> (Comparable) Realm.getField(object, fieldName),
			Comparator.nullsFirst(Comparator.naturalOrder()));
		mObjects.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
		return this;
	}

	public RealmResults<E> findAll()
	{
		return new RealmResults<>(mObjects);
	}
}
