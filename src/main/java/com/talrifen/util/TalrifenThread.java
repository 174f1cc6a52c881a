/*
 * Runs native thread work on a Java thread: run hands the stored handle to callThreadFunction, and
 * the named constructor also sets maximum priority.
 */
package com.talrifen.util;

public class TalrifenThread extends Thread
{
	protected long handle;

	public native static void callThreadFunction(long handle);
	
	public TalrifenThread(long handle)
	{
		this.handle = handle;
	}

	public TalrifenThread(long handle, String name)
	{
		this.handle = handle;

		setPriority(Thread.MAX_PRIORITY);
		setName(name);
	}

	@Override
	public void run()
	{
		callThreadFunction(handle);
	}
}
