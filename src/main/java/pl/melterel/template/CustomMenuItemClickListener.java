/*
 * Callback for a click on a custom menu item, given its view.
 */
package pl.melterel.template;

import android.view.View;

public interface CustomMenuItemClickListener
{
	void onMenuItemClick(View v);
}
