/*
 * Menu row inflated from a layout with an icon and a label, taking both from the XML attributes
 * "icon" and "text", and forwarding clicks anywhere on it to a CustomMenuItemClickListener.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomMenuItem extends FrameLayout
implements View.OnClickListener
{
	private ImageView imgIcon;
	private TextView labText;
	private CustomMenuItemClickListener listener;
	
	public CustomMenuItem(Context context)
	{
		// Inflates nothing, so imgIcon and labText stay null and setText would throw.
		super(context);
	}
	
	public CustomMenuItem(Context context, AttributeSet attr)
	{
		super(context, attr);
		LayoutInflater.from(context).inflate(R.layout.custom_menu_item, this);
		imgIcon = (ImageView) findViewById(R.id.imgMenuItemIcon);
		labText = (TextView) findViewById(R.id.labMenuItemText);
		labText.setTypeface(Fonts.robotoMedium);
		
		// Read without a namespace; a missing attribute yields 0, which setData skips so the
		// layout's defaults remain.
		int iconResId = attr.getAttributeResourceValue(null, "icon", 0);
		int textResId = attr.getAttributeResourceValue(null, "text", 0);
		setData(iconResId, textResId);
		setOnClickListener(this);
	}
	
	public void setClickListener(CustomMenuItemClickListener listener)
	{
		this.listener = listener;
	}
	
	private void setData(int imgResId, int textResId)
	{
		if(imgResId != 0) imgIcon.setImageResource(imgResId);
		if(textResId != 0) labText.setText(textResId);
	}
	
	public void setText(String text)
	{
		labText.setText(text);
	}

	@Override
	public void onClick(View v)
	{
		// Passes the clicked view, which is this item.
		if(listener != null) listener.onMenuItemClick(v);
	}
}
