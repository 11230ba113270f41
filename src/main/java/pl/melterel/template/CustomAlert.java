/*
 * Wraps an AlertDialog with up to three buttons and reports the outcome through one
 * OnDismissListener, passing itself as the dialog. showAlert builds and shows the dialog and
 * presets result. A button click or a cancel then notifies the listener, after which getResult
 * tells which button applies. The static show helpers construct, show and return an instance in
 * one call.
 */
package pl.melterel.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlert
implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface
{
	private Context context;
	private AlertDialog dlg;
	private int result;
	private DialogInterface.OnDismissListener listener;
	
	public CustomAlert(Context context)
	{
		this.context = context;
	}
	
	public void showAlert(String alertText, String buttonPositiveText, String buttonNegativeText, String buttonNeutralText)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setCancelable(true);
		// A null alertText throws here; text without closing punctuation gets a trailing period.
		if(!alertText.endsWith(".") && !alertText.endsWith("?") && !alertText.endsWith("!")) alertText = alertText + ".";
		bld.setMessage(alertText);
		bld.setPositiveButton(buttonPositiveText, this);
		
		// Result starts at the last non-empty optional button (neutral, else negative, else
		// positive), so a cancel by back key or outside touch reports that button. For example,
		// showConfirm reports BUTTON_NEGATIVE on cancel.
		result = DialogInterface.BUTTON_POSITIVE;
		if(buttonNegativeText != null && !buttonNegativeText.equals(""))
		{
			bld.setNegativeButton(buttonNegativeText, this);
			result = DialogInterface.BUTTON_NEGATIVE;
		}
		
		if(buttonNeutralText != null && !buttonNeutralText.equals(""))
		{
			bld.setNeutralButton(buttonNeutralText, this);
			result = DialogInterface.BUTTON_NEUTRAL;
		}
		bld.setOnCancelListener(this);
		dlg = bld.create();
		dlg.show();
	}
	
	public int getResult()
	{
		return result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Set before notifying so the listener reads the clicked button.
		result = which;
		if(listener != null) listener.onDismiss(this);
		dialog.dismiss();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if(listener != null) listener.onDismiss(this);
	}

	@Override
	public void cancel()
	{
		// Needs showAlert to have run first, since dlg is created there; cancel goes through
		// onCancel and notifies the listener, while dismiss() below does not.
		dlg.cancel();
	}

	@Override
	public void dismiss()
	{
		dlg.dismiss();
	}
	
	// SHOW FUNCTIONS
	static public CustomAlert showError(Context context, String msg)
	{
		CustomAlert alert = new CustomAlert(context);
		alert.showAlert(msg, context.getString(R.string.button_ok), null, null);
		return alert;
	}
	
	static public CustomAlert showInfo(Context context, String msg)
	{
		CustomAlert alert = new CustomAlert(context);
		alert.showAlert(msg, context.getString(R.string.button_ok), null, null);
		return alert;
	}
	
	static public CustomAlert showConfirm(Context context, String msg)
	{
		CustomAlert alert = new CustomAlert(context);
		alert.showAlert(msg, context.getString(R.string.button_yes), context.getString(R.string.button_no), null);
		return alert;
	}
	
	static public CustomAlert showCustom(Context context, String msg, String yes, String no, String neutral)
	{
		CustomAlert alert = new CustomAlert(context);
		alert.showAlert(msg, yes, no, neutral);
		return alert;
	}
	
	static public CustomAlert showCustom(Context context, String msg, String yes, String no)
	{
		CustomAlert alert = new CustomAlert(context);
		alert.showAlert(msg, yes, no, null);
		return alert;
	}
}
