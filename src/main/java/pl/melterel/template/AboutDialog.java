/*
 * Shows the app name with its full version and the licence text from ProdManager in a borderless
 * dialog. Layout and close control depend on Utils.isTablet: tablets get a fixed-width,
 * content-height window with a close button, phones a full-screen window with a toolbar whose
 * navigation icon closes it. The app name comes from AppConfig, so the config must be loaded
 * before the dialog is created.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.brinoren.R;

class AboutDialog extends Dialog
{
	private static final String TAG = "AboutDialog";
	private Button btnClose;

	public AboutDialog(Context context) 
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView; Android rejects feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets only the layout's own background show around the
		// content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(Utils.isTablet ? R.layout.about_tablet : R.layout.about_phone);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Width is the aboutDialogWidth dimension on tablets and full width on phones; height
		// wraps content on tablets and fills the screen on phones.
		params.width = Utils.isTablet ? getContext().getResources().
						getDimensionPixelSize(R.dimen.aboutDialogWidth) : LayoutParams.MATCH_PARENT;
		params.height = Utils.isTablet ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		setCancelable(true);
		if (Utils.isTablet)
		{
			btnClose = (Button) findViewById(R.id.btnAboutClose);
			btnClose.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dismiss();
				}
			});
		}
		else
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAbout);
			toolbar.setNavigationIcon(R.drawable.cancel);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dismiss();
				}
			});
			// Tapping outside or pressing Back also closes the dialog, since it is cancelable.
			toolbar.setTitle(getContext().getString(R.string.pref_about_title));
		}
		TextView labAppName = (TextView) findViewById(R.id.labAboutAppName);
		String appName = AppConfig.getAppName() + " " + 
				Utils.getFullVersion(getContext());
		labAppName.setText(appName);
		TextView labText = (TextView) findViewById(R.id.labAboutText);
		labText.setText(ProdManager.getInstance().getLicText());
	}
}
