/*
 * A preference entry that opens an About dialog when tapped; its constructors pass straight
 * through, so it can be declared in preference XML.
 */
package pl.melterel.template;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PrefAbout extends Preference
{
	public PrefAbout(Context context)
	{
		super(context);
	}

	public PrefAbout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override protected void onClick()
	{
		AboutDialog dlg = new AboutDialog(getContext());
		dlg.show();
	}
}
