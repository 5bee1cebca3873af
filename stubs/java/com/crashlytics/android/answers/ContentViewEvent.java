// Stand-in for Fabric Answers' ContentViewEvent: a screen view with its content name.
package com.crashlytics.android.answers;

public class ContentViewEvent
{
	public String mContentName;

	public ContentViewEvent putContentName(String contentName)
	{
		mContentName = contentName;
		return this;
	}
}
