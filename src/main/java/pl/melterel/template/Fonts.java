/*
 * Loads two Roboto typefaces from assets into static fields, which stay null until init runs.
 */
package pl.melterel.template;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Fonts {
	public static Typeface robotoMedium;
	public static Typeface robotoRegular;
	
	public static void init(AssetManager am) {
		robotoRegular = Typeface.createFromAsset(am, "fonts/Roboto-Regular.ttf");
		robotoMedium = Typeface.createFromAsset(am, "fonts/Roboto-Medium.ttf");
	}
}
