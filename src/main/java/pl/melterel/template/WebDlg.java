/*
 * A full-screen dialog with a toolbar whose navigation icon closes it and a WebView for a given
 * page. show(String) opens the dialog and then loads the URL, and the user can dismiss it by back
 * or by the toolbar icon.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class WebDlg extends Dialog {
	private WebView wv;
	
	public WebDlg(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The window is stretched to fill the screen in both directions over a transparent
		// background.
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarWeb);
		toolbar.setNavigationIcon(R.drawable.cancel);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		wv = (WebView)findViewById(R.id.wvWeb);
		
		setCancelable(true);
	}

	public void show(String url) {
		// The first display runs onCreate, which assigns wv, so loadUrl has to come after
		// super.show().
		super.show();
		wv.loadUrl(url);
	}
}
