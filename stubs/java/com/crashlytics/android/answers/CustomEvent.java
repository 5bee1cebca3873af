// Stand-in for Fabric Answers' CustomEvent: a named event with its attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent
{
	public final String mName;
	public final Map<String, Object> mAttributes = new LinkedHashMap<>();

	public CustomEvent(String name)
	{
		mName = name;
	}

	public CustomEvent putCustomAttribute(String key, String value)
	{
		mAttributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value)
	{
		mAttributes.put(key, value);
		return this;
	}
}
