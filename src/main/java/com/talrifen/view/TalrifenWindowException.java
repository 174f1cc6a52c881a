/*
 * Checked exception type for window errors, with the four standard Exception constructor forms.
 */
package com.talrifen.view;

public class TalrifenWindowException extends Exception
{

	public TalrifenWindowException()
	{
		super();
	}

	public TalrifenWindowException(String detailMessage)
	{
		super(detailMessage);
	}

	public TalrifenWindowException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public TalrifenWindowException(Throwable throwable)
	{
		super(throwable);
	}

}
