/*
 * Shows the available subscriptions as SubsItemView rows, in a fixed-width window on tablets and
 * full screen on phones, and starts a purchase when a row's button is pressed. onCreate uses the
 * offers ProdManager already holds, or else loadPurchases fetches them first, and either way
 * setPurchases fills layItems. setData must supply the Activity before a row is pressed, since
 * buySubsAsync receives it. After dismissal, isPurchaseDone tells the caller whether a purchase
 * finished.
 */
package pl.melterel.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//---------------------------------------------------------------------------------------------------------------------
public class SubsDialog extends Dialog implements View.OnClickListener, SubsItemView.OnSubsClickListener
{
	private static final String TAG = "SubsDialog";

	private Button btnClose;
	private TextView labRenew;
	private LinearLayout layItems;
	private boolean purchaseDone;
	private TextView labTitle;
	private Activity activity;
	private ArrayList<SubsData> subscriptionList;

	public SubsDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(Utils.isTablet ? R.layout.subs_tablet : R.layout.subs_phone);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Tablets get a fixed width from resources and wrap their height; phones fill the screen
		// both ways.
		params.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.subsDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
		params.height = Utils.isTablet ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		// Only the tablet layout is searched for a title and close button, and only the phone
		// layout for a toolbar, so labTitle and btnClose stay null on phones.
		if (Utils.isTablet)
		{
			labTitle = (TextView) findViewById(R.id.labSubsTitle);
			labTitle.setTypeface(Fonts.robotoRegular);

			btnClose = (Button) findViewById(R.id.btnSubsClose);
			btnClose.setTypeface(Fonts.robotoMedium);
			btnClose.setOnClickListener(this);
		}
		else
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarSubs);
			toolbar.setNavigationIcon(R.drawable.cancel);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
			toolbar.setTitle(getContext().getString(R.string.subscription));
		}

		layItems = (LinearLayout) findViewById(R.id.laySubsItems);

		labRenew = (TextView) findViewById(R.id.labSubsRenew);
		labRenew.setTypeface(Fonts.robotoRegular);
		// The renew note stays hidden until setPurchases adds at least one row.
		labRenew.setVisibility(View.INVISIBLE);

		subscriptionList = ProdManager.getInstance().getPurchaseList();

		// Posted to layItems, so filling or loading starts only after onCreate has returned.
		if (subscriptionList != null)
			layItems.post(new Runnable()
			{
				@Override
				public void run()
				{
					setPurchases();
				}
			});
		else
			layItems.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadPurchases();
				}
			});
	}

	//--------------------------------
	@Override
	public void onClick(View view)
	{
		// Only the tablet close button is registered with this listener.
		dismiss();
	}

	public void setData(Activity activity)
	{
		this.activity = activity;
	}

	private void loadPurchases()
	{
		// Without a connection no load is tried: an error alert opens, and dismissing it also
		// dismisses this dialog.
		if (Utils.hasConnection(getContext()))
		{
			// The dialog cannot be cancelled while the load runs; each of the three callbacks
			// hides the busy indicator and makes it cancelable again.
			setCancelable(false);

			Utils.Busy.show(getContext(), getContext().getString(R.string.busy_title_load_purchases));

			ProdManager.getInstance().loadAvailableSubscriptionsAsync(new ServerTaskListener()
			{
				@Override
				public void onFinished()
				{
					Utils.Busy.hide();

					// Read again from ProdManager, which the finished load has filled.
					subscriptionList = ProdManager.getInstance().getPurchaseList();
					setPurchases();

					setCancelable(true);
				}

				@Override
				public void onCanceled()
				{
					Utils.Busy.hide();

					setCancelable(true);
				}

				@Override
				public void onError(int code, String msg)
				{
					Utils.Busy.hide();
					// On a load error the message is shown, and this dialog closes when the
					// message does.
					CustomAlert.showError(getContext(), msg).setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							dismiss();
						}
					});
					setCancelable(true);
				}
			});
		}
		else
			CustomAlert.showError(getContext(), getContext().getString(R.string.error_no_network)).setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dismiss();
				}
			});
	}

	//------------------------------
	private void setPurchases()
	{
		// An empty list closes the dialog after a notice instead of showing an empty window; each
		// offer gets one row, spaced by subsItemMargin.
		if (subscriptionList.size() > 0)
		{
			for (SubsData data : subscriptionList)
			{
				SubsItemView item = new SubsItemView(getContext());
				item.setData(data);
				item.setOnSubsClickListener(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.subsItemMargin);
				layItems.addView(item, params);
			}

			labRenew.setVisibility(View.VISIBLE);
		}
		else
			CustomAlert.showError(getContext(), getContext().getString(R.string.no_subscriptions)).setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dismiss();
				}
			});
	}

	//-------------------------------------
	@Override
	public void onSubsClick(SubsData data)
	{
		// Success marks purchaseDone and closes the dialog; an error only shows its message and
		// leaves the dialog open for another try.
		PurchaseManager.getInstance().buySubsAsync(data.id, activity, new TaskListener()
		{
			@Override
			public void onFinished()
			{
				purchaseDone = true;
				dismiss();
			}

			@Override
			public void onError(int code, String msg)
			{
				CustomAlert.showError(getContext(), msg);
			}
		});
	}

	/**
	 * False until a purchase from this dialog reports success.
	 */
	public boolean isPurchaseDone()
	{
		return purchaseDone;
	}
}
