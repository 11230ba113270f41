/*
 * One subscription row, inflated from subs_item into this layout. setData shows the offer's title
 * and puts its price on the buy button, and a tap on that button hands the bound SubsData to the
 * registered OnSubsClickListener.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

//------------------------------------------------------------------
public class SubsItemView extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = "SubsItemView";

	private SubsData data;
	private TextView labName;
	private Button btnBuy;
	private OnSubsClickListener listener;

	/**
	 * Both constructors inflate and wire the row the same way, so it works when created in code
	 * and when inflated from XML.
	 */
	public SubsItemView(Context context)
	{
		super(context);
		init();
	}

	public SubsItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	//------------------
	private void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.subs_item, this);

		labName = (TextView) findViewById(R.id.labSubsItemName);
		labName.setTypeface(Fonts.robotoRegular);

		btnBuy = (Button) findViewById(R.id.btnSubsItemBuy);
		btnBuy.setTypeface(Fonts.robotoMedium);
		btnBuy.setOnClickListener(this);
	}

	//---------------------------------------
	public void setData(SubsData data)
	{
		this.data = data;
		labName.setText(data.title);
		btnBuy.setText(data.price);
	}

	//------------------------------------------------------
	public void setOnSubsClickListener(OnSubsClickListener listener)
	{
		this.listener = listener;
	}

	//--------------------------------
	@Override
	public void onClick(View v)
	{
		// Without a listener the tap does nothing; before setData the listener receives null.
		if (listener != null)
			listener.onSubsClick(data);
	}

	//------------------------------
	public interface OnSubsClickListener
	{
		void onSubsClick(SubsData data);
	}
}
