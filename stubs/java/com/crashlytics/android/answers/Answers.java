// Stand-in for Fabric Answers (com.crashlytics.android.answers.Answers): keeps the events it is given.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit
{
	public final List<ContentViewEvent> mContentViews = new ArrayList<>();
	public final List<CustomEvent> mCustomEvents = new ArrayList<>();

	/**
	 * The Answers kit Fabric was started with, or null before Fabric.with.
	 */
	public static Answers getInstance()
	{
		return Fabric.getKit(Answers.class);
	}

	public synchronized void logContentView(ContentViewEvent event)
	{
		mContentViews.add(event);
	}

	public synchronized void logCustom(CustomEvent event)
	{
		mCustomEvents.add(event);
	}
}
