/*
 * Groups callback interfaces for a choice, inflating a view, task lifecycle events and a typed
 * result, and cannot itself be instantiated. Adapter gives empty bodies for all four Listener
 * events, so a subclass overrides only those it needs.
 */
package bg.epay.app.utils;

import android.content.Context;
import android.view.View;

public final class SimpleTask
{
	public static interface Chooser
	{
		public abstract void onChoice(int which);
	}
	public interface Inflater
	{
		public abstract View inflate(Context context);
	}
	public static interface Listener
	{
		public abstract void onStart(Object... extra);
		public abstract void onFail(Object... extra);
		public abstract void onSuccess(Object... extra);
		public abstract void onFinish(Object... extra);
	}
	public static interface Result<T>
	{
		public abstract void onResult(T result);
	}

	public static abstract class Adapter implements Listener
	{
		@Override
		public void onStart(Object... extra)
		{}
		@Override
		public void onFail(Object... extra)
		{}
		@Override
		public void onSuccess(Object... extra)
		{}
		@Override
		public void onFinish(Object... extra)
		{}
	}

	private SimpleTask()
	{}
}
