/*
 * Package-private callback that is handed an android.os.Message to handle.
 */
package pl.melterel.template;

import android.os.Message;

interface MessageListener
{
	void handleMessage(Message m);
}
