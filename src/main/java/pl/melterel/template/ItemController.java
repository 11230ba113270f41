/*
 * Binds one issue list card's views to an IssueListData item and keeps them in step with it. setUI
 * must run first to supply the views and cover size, and setData fills the texts. onShow and
 * onHide bracket the time the card is visible: onShow subscribes to data changes and requests a
 * scaled cover bitmap, and onHide unsubscribes and returns the bitmap to BitmapBag. Status changes
 * switch the card between a progress layout and a button layout with update and delete controls.
 * Clicks go to an IssueListItemClickListener with the issue id, chosen by which view was tapped.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ItemController {
	private static final String TAG = "ItemController";
	private CardView cardCover;
	private ImageView imgCover;
	private View viewCover;
	private TextView labDate, labTitle, labText;
	private Button btnUni, btnSubscribe, btnUpdate;
	private RelativeLayout layProgress;
	private TextView labPhase, labPercent; 
	private ProgressBar pbProgress;
	private ImageButton btnCancel;
	private RelativeLayout layUpdate, layDelete;
	/**
	 * Target cover size in pixels; also the requested preview size and the upper bound of the
	 * displayed size.
	 */
	private int coverWidth, coverHeight;
	/**
	 * When set, the description is limited to 3 lines while progress shows and 4 lines otherwise.
	 */
	private boolean reduceText;
	/**
	 * Bitmap currently shown in the cover; held here until onHide hands it back to BitmapBag.
	 */
	private volatile Bitmap bmp;
    private boolean showing;
	private volatile IssueListData itemData;
    private IssueListItemClickListener listener;
    private IssueListDataListener dataListener = new ItemListener();
	
	public void setUI(CardView cardCover, ImageView imgCover, View viewCover, TextView labDate, TextView labTitle, TextView labText,
			Button btnUni, Button btnSubscribe, Button btnUpdate, RelativeLayout layProgress, TextView labPhase, TextView labPercent,
			ProgressBar pbProgress, ImageButton btnCancel, RelativeLayout layUpdate, RelativeLayout layDelete, int coverWidth, int coverHeight, boolean reduceText) {
		this.cardCover = cardCover;
		this.imgCover = imgCover;
		this.viewCover = viewCover;
		this.labDate = labDate;
		this.labTitle = labTitle;
		this.labText = labText;
		this.btnUni = btnUni;
		this.btnSubscribe = btnSubscribe;
		this.btnUpdate = btnUpdate;
		this.layProgress = layProgress;
		this.labPhase = labPhase;
		this.labPercent = labPercent;
		this.pbProgress = pbProgress;
		this.btnCancel = btnCancel;
		this.layUpdate = layUpdate;
		this.layDelete = layDelete;
		this.coverWidth = coverWidth;
		this.coverHeight = coverHeight;
		this.reduceText = reduceText;

		// The cover view is sized before any bitmap arrives, so the card keeps its layout while
		// the preview renders.
		imgCover.getLayoutParams().width = coverWidth;
		imgCover.getLayoutParams().height = coverHeight;
		imgCover.requestLayout();
	}
	
	public void setData(IssueListData itemData) {
		this.itemData = itemData;
		labDate.setText(itemData.getDate());
		labTitle.setText(itemData.getTitle());
		labText.setText(itemData.getText());
		btnUni.setText(getUniButtonLabel());
	}
	
	private void showProgress() {
		// Progress is always shown as a percentage of 100.
		pbProgress.setMax(100);
		setProgress(itemData.getProgress());
		labPhase.setText(itemData.getPhase());
		if (reduceText)
			labText.setMaxLines(3);

		btnUni.setVisibility(View.INVISIBLE);
		if (btnSubscribe != null)
			btnSubscribe.setVisibility(View.INVISIBLE);

		if (btnUpdate != null)
			btnUpdate.setVisibility(View.INVISIBLE);

		layProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		if (reduceText)
			labText.setMaxLines(4);
		btnUni.setVisibility(View.VISIBLE);
		if (btnSubscribe != null)
			btnSubscribe.setVisibility(AppConfig.isSubscriptionEnabled() ? View.VISIBLE : View.INVISIBLE);
		// On tablets the update button is left as it is; only phones show it when an update
		// exists.
		if (btnUpdate != null) {
			if (!Utils.isTablet && itemData.hasUpdate())
				btnUpdate.setVisibility(View.VISIBLE);
		}
		layProgress.setVisibility(View.INVISIBLE);
		setProgress(0);
		// Resets the phase label to the default downloading text.
		labPhase.setText(labPhase.getContext().getString(R.string.phaseDownloading));
	}
	
	private void showUpdateDelete() {
		if (layUpdate != null)
			layUpdate.setVisibility(itemData.hasUpdate() ? View.VISIBLE : View.GONE);

		if (btnUpdate != null)
			btnUpdate.setVisibility(!Utils.isTablet && itemData.hasUpdate() ? View.VISIBLE : View.INVISIBLE);

		if (layDelete != null)
			layDelete.setVisibility(itemData.getStatus() == IssueStatus.stReady ? View.VISIBLE : View.GONE);
	}
	
	private void hideUpdateDelete() {
		if (layUpdate != null)
			layUpdate.setVisibility(View.INVISIBLE);

		if (btnUpdate != null)
			btnUpdate.setVisibility(View.INVISIBLE);

		if (layDelete != null)
			layDelete.setVisibility(View.INVISIBLE);
	}

	/**
	 * A downloading item shows progress with a cancel button. A preparing item shows progress
	 * without one. Any other status shows the buttons and the update/delete controls. The uni
	 * button label is refreshed in every case.
	 */
	private void setStatus() {
		switch (itemData.getStatus()) {
			case stDownloading:
				pbProgress.setIndeterminate(false);
				showProgress();
				labPhase.setText(itemData.getPhase());
				btnCancel.setVisibility(View.VISIBLE);
				hideUpdateDelete();
				break;
			case stPreparing:
				pbProgress.setIndeterminate(false);
				showProgress();
				labPhase.setText(itemData.getPhase());
				btnCancel.setVisibility(View.INVISIBLE);
				hideUpdateDelete();
				break;
			default:
				hideProgress();
				showUpdateDelete();
				break;
		}

		btnUni.setText(getUniButtonLabel());
	}
	
	private void setProgress(int percent) {
		pbProgress.setProgress(percent);
		labPercent.setText(String.format("%d%%", percent));
	}
	
	public void onShow() {
		showing = true;
		setStatus();
		itemData.addListener(dataListener);
		// Captures the bound item so the callback can tell whether the card was rebound to other
		// data meanwhile.
		final IssueListData saveData = itemData;

		itemData.genScaledPreview(coverWidth, coverHeight, new GenScaledPreviewListener() {
			@Override
			public void onFinished(Bitmap bmp) {
				// The item may have been rebound or hidden while the preview was rendering
				if (saveData == itemData && showing) {
					ItemController.this.bmp = bmp;
					if (bmp != null) {
						// Each axis takes the smaller of bitmap and cover size; a 300x400 bitmap
						// in a 250x500 cover is shown at 250x400.
						imgCover.getLayoutParams().width = Math.min(bmp.getWidth(), coverWidth);
						imgCover.getLayoutParams().height = Math.min(bmp.getHeight(), coverHeight);
						cardCover.setVisibility(View.VISIBLE);
					}


					imgCover.setImageBitmap(bmp);
					imgCover.requestLayout();
				}
				else {
					// A result that arrives too late is not displayed but is still handed back to
					// BitmapBag.
					if (bmp != null)
						BitmapBag.getInstance().putBitmap(bmp);
				}
			}
		});
	}
	
	public void onHide() {
		// Restores the placeholder size and hides the card before returning the bitmap; bmp is
		// nulled so a second call does not return it twice.
		if (bmp != null) {
			imgCover.setImageBitmap(null);
			imgCover.getLayoutParams().width = coverWidth;
			imgCover.getLayoutParams().height = coverHeight;
			imgCover.requestLayout();
			cardCover.setVisibility(View.INVISIBLE);
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;
		}

		itemData.removeListener(dataListener);
		showing = false;
	}
	
	public void clear() {
		// Also resets the progress layout; both steps read itemData, so setData must have been
		// called.
		onHide();
		hideProgress();
	}
	
	public void setClickListener(IssueListItemClickListener listener) {
		this.listener = listener;
	}
	
	public void onClick(View v) {
        if (listener == null)
            return;

		String id = itemData.getId();
        // Both the cover image and the cover overlay count as a cover click, and any view not
        // matched below counts as a card click.
        if ((v == imgCover) || (v == viewCover))
            listener.onCoverClick(id);
		else if (v == btnUni)
            listener.onButtonUniClick(id);
        else if (v == btnSubscribe)
            listener.onButtonSubscribeClick(id);
        else if (v == btnUpdate)
            listener.onButtonUpdateClick(id);
        else if (v == btnCancel)
            listener.onButtonCancelClick(id);
        else if (v == layUpdate)
            listener.onButtonUpdateClick(id);
        else if (v == layDelete)
            listener.onButtonDeleteClick(id);
        else
            listener.onCardClick(id);
	}
	
	private String getUniButtonLabel() {
		String label;
		// An unpurchased issue with a price gets a buy label with the uppercased price; an empty
		// price falls back to the plain label from getUniButtonResourceId.
		if ((itemData.getStatus() == IssueStatus.stNotPurchased) && !itemData.getPrice().equals(""))
			label = String.format(btnUni.getContext().getString(R.string.button_buy_price), itemData.getPrice().toUpperCase());
		else
			label = btnUni.getContext().getString(getUniButtonResourceId());

		return label;
	}

	private int getUniButtonResourceId() {
		int resourceId;
		switch (itemData.getStatus()) {
			case stNotPurchased:
				resourceId = R.string.button_buy;
				break;
			case stPurchased:
			// Downloading and preparing keep the get label even though the button is hidden in
			// those states.
			case stDownloading:
			case stPreparing:
				resourceId = R.string.button_get;
				break;
			case stReady:
				resourceId = R.string.button_read;
				break;
			default:
				resourceId = 0;
				break;
		}

		return resourceId;
	}
	
	/**
	 * Forwards data-change callbacks to the card; it is registered only between onShow and onHide.
	 */
	private class ItemListener implements IssueListDataListener {

		@Override
		public void onStatusChanged() {
			setStatus();
		}

		@Override
		public void onProgressChanged() {
			setProgress(itemData.getProgress());
		}

		@Override
		public void onCanceled() {
			hideProgress();
		}
	}
}
