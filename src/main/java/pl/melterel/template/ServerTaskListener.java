package pl.melterel.template;

/**
 * TaskListener of the server loads: it also passes each finished LoadStep up to its parent.
 */
public class ServerTaskListener extends TaskListener
{
	public ServerTaskListener()
	{
	}

	public ServerTaskListener(ServerTaskListener parentListener)
	{
		super(parentListener);
	}

	public void onLoadStepFinished(LoadStep step)
	{
		if (parentListener != null)
			((ServerTaskListener) parentListener).onLoadStepFinished(step);
	}
}
