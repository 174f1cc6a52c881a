/*
 * Keeps one background thread with its own Looper and hands MakeTimer objects to it as messages,
 * so their Handlers and ticks live on that thread. createInstance builds the singleton and starts
 * the worker, and getInstance returns null before that. Each execute call starts the given timer
 * if it is ready and stops it otherwise.
 */
package com.talrifen.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TimerManager
{

	private static TimerManager inst = null;
	private static final int TIMER_MESSGE = 1;
	
	private Handler handler;
	private TimerWorker worker;
	
	private TimerManager() {
		this.startWorker();
	}
	
	
	static public synchronized TimerManager createInstance()
	{
		if( inst == null )
			inst = new TimerManager();
		
		return inst;
	}
	
	static public synchronized TimerManager getInstance()
	{
		return inst;
	}
	
	
	class TimerWorker extends Thread
	{
		@Override
		public void run()
		{
			Looper.prepare();
			
			try
			{
				// Publishing the handler under the manager's lock lets notifyAll wake an execute
				// call that is waiting for it.
				synchronized (TimerManager.this) {
					handler = new TimerHandler();
					TimerManager.this.notifyAll();
				}
				Looper.loop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally {
				Looper l = Looper.myLooper();
				if (l != null) {
					l.quit();
				}
			}
		}
	}
	
	/**
	 * Made in the worker after Looper.prepare, so the no-argument constructor ties it to the
	 * worker's Looper.
	 */
	private static class TimerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == TIMER_MESSGE)
			{
				MakeTimer mt = (MakeTimer) msg.obj;
				if (mt.isReady())
					mt.startTimer();
				else
					mt.stopTimer();
			}
		}
	}
	
	
	private synchronized void startWorker()
	{
		if( this.worker == null || this.worker.isAlive() == false )
		{
			this.worker = new TimerWorker();
			this.worker.start();
		}
	}
	
	public void execute( MakeTimer runnable ) throws TimerException
	{
		try
		{
			startWorker();
			// A worker just started may not have made its handler yet.
			synchronized (this) {
				while (handler == null) {
					wait();
				}
			}
			
			Message msg = Message.obtain( handler);
			msg.what = TIMER_MESSGE;
			msg.obj = runnable;
			msg.sendToTarget();
		}
		catch( Exception e )
		{
			throw new TimerException( e );
		}
	}
}
