/*
 * Forwards each message to the current MessageListener and drops messages while no listener is
 * set.
 */
package pl.melterel.template;

import android.os.Handler;
import android.os.Message;

class ActivityHandler extends Handler 
{
	private MessageListener listener;
	
	public void setTarget(MessageListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message m) 
	{
		if (listener != null)
			listener.handleMessage(m);
	}
}
