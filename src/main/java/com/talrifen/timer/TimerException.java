package com.talrifen.timer;

/**
 * Thrown when a timer task cannot be handed to the timer thread.
 */
public class TimerException extends Exception
{

	public TimerException(Throwable throwable)
	{
		super(throwable);
	}

}
