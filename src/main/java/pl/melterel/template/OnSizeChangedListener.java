/*
 * Callback given the sender and its new width and height, as CustomRelativeLayout posts it.
 */
package pl.melterel.template;

public interface OnSizeChangedListener {
	void sizeChanged(Object sender, int w, int h);
}
