/*
 * Callback base class whose every method passes the event on to an optional parent listener, so a
 * subclass that calls super chains results upward, and with no parent the defaults do nothing.
 */
package pl.melterel.template;

//--------------
public class TaskListener
{
	/**
	 * Set only by the second constructor; null means events stop here.
	 */
	protected TaskListener parentListener;

	public TaskListener()
	{
	}

	public TaskListener(TaskListener parentListener)
	{
		this.parentListener = parentListener;
	}

	public void onFinished()
	{
		if (parentListener != null)
			parentListener.onFinished();
	}

	public void onCanceled()
	{
		if (parentListener != null)
			parentListener.onCanceled();
	}

	public void onProgress(int current, int total)
	{
		if (parentListener != null)
			parentListener.onProgress(current, total);
	}

	public void onError(int errCode, String errMsg)
	{
		if (parentListener != null)
			parentListener.onError(errCode, errMsg);
	}
}
