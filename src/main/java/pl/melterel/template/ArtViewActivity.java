/*
 * Hosts an ArtScrollView and a ScrubberView for the list of article indexes passed in the intent,
 * and keeps both on the same position. Scrubber moves are forwarded to the scroll view. Article
 * changes update the scrubber, the saved last index and a back-history stack. The toolbar, card
 * and scrubber bar form "bars" that taps toggle and that BarsHandler hides 3 seconds after they
 * are shown, unless the scrubber is seeking. If Checker reports that the app is not initialised,
 * onCreate starts the app instead and sets no layout.
 */
package pl.melterel.template;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Stack;

public class ArtViewActivity extends AppCompatActivity implements
		ArtScrollView.ArticleScrollListener, ScrubberView.ScrubberListener {
	private static final String TAG = "ArtViewActivity";
	private static final String KEY_ART_INDEX = "artIndex";
	/**
	 * Milliseconds before shown bars hide again.
	 */
	private static final int barsDelay = 3000;
	private static final long toggleBarDelay = 200;
	
	private ArtScrollView scrollView;
	private ScrubberView scrubberView;
	/**
	 * Article positions shared with the scroll view, the scrubber and the search screen.
	 */
	private volatile ArrayList<Integer> indexes;
	/**
	 * Current position within indexes; it is saved across activity recreation.
	 */
	private int indexInList;
	private boolean barsVisible;
	private CardView card;
	private ActionBar actionBar;
	private Toolbar toolbar;
	private ArrayList<ArtData> artList = new ArrayList<>();
	/**
	 * Positions visited, with the current one on top; onBackPressed pops it.
	 */
	private Stack<Integer> history = new Stack<>();
	private BarsHandler barsHandler = new BarsHandler(this);

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Checker.appInitialized()) {
			setContentView(R.layout.art_view);
			Utils.setFullScreen(this);
			indexes = getIntent().getIntegerArrayListExtra(Consts.INDEXES);
			for (Integer i : indexes)
				artList.add(IssueManager.current.getArtList().get(i));
			// Saved state wins over the intent extra, so a recreated activity reopens the same
			// article.
			if (savedInstanceState != null)
				indexInList = savedInstanceState.getInt(KEY_ART_INDEX);
			else
				indexInList = getIntent().getIntExtra(Consts.ART_SHOW_INDEX, 0);
			// Seeding the history means that Back from the first article leaves the activity.
			history.push(indexInList);
			scrollView = (ArtScrollView) findViewById(R.id.scrArt); 
			scrollView.setData(indexes);
			scrollView.setArticleScrollListener(this);
			scrollView.show(indexInList);
			scrubberView = (ScrubberView) findViewById(R.id.scrubArt);
			scrubberView.setData(IssueManager.current.getThumbs(), indexes);
			scrubberView.setScrubberListener(this);
			scrubberView.setIndex(indexInList);
			toolbar = (Toolbar) findViewById(R.id.toolbarArt);
			setSupportActionBar(toolbar);
			actionBar = getSupportActionBar();
			toolbar.setNavigationIcon(R.drawable.arrow_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			card = (CardView) findViewById(R.id.cardArt);
			// Bars start hidden.
			showBars(false);
			if (!Utils.isTablet)
				actionBar.setTitle(IssueManager.current.dateStr);
			// Phones are locked to portrait; tablets may rotate.
			if (!Utils.isTablet)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else
			Checker.startApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_ART_INDEX, indexInList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			Utils.setFullScreen(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	public void onMovePrev() {
		scrollView.movePrev();
	}

	@Override
	public void onMoveNext() {
		scrollView.moveNext();
	}

	@Override
	public void onMoveTo(int index) {
		scrollView.gotoItem(index);
	}
	
	@Override
	public void onSetTimer() {
		setBarsTimer();
	}

	private void toggleBars() {
		showBars(!barsVisible);
	}
	
	/**
	 * Showing restarts the hide timer and reapplies full screen; hiding removes the toolbar and
	 * the card.
	 */
	private void showBars(boolean show) {
		scrubberView.showBar(show);
		if (show) {
			setBarsTimer();
			card.setVisibility(View.VISIBLE);
			actionBar.show();
			Utils.setFullScreen(this);
		} else {
			actionBar.hide();
			card.setVisibility(View.GONE);
		}
		barsVisible = show;
	}
	
	/**
	 * Pending expiry messages are removed first, so only one countdown runs and each call restarts
	 * the full 3 seconds. The scrubber also triggers this through onSetTimer.
	 */
	public void setBarsTimer() {
		barsHandler.removeMessages(BarsHandler.FLAG_EXPIRED);
		barsHandler.sendEmptyMessageDelayed(BarsHandler.FLAG_EXPIRED, barsDelay);
	}

	@Override
	public void onArticleChanged(int index) {
		indexInList = index;
		scrubberView.setIndex(index);
		setLastIndex();
		if (history.peek() != index)
			history.push(index);
	}
	
	@Override
	public void onArticleClick() {
		// Runs 200 ms later and checks the gallery and wasJump again at that time, then always
		// clears wasJump.
		scrubberView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!scrollView.isGalleryOpen() && !scrollView.getWasJump())
					toggleBars();
				scrollView.clearWasJump();
			}
		}, toggleBarDelay);
	}
	
	@Override
	public void onGalleryOpened() {
		// Only the scrubber bar is hidden, and any rotation is allowed while the gallery is open.
		scrubberView.showBar(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	@Override
	public void onGalleryClosed() {
		if (!Utils.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public void onIssueCorrupted() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Utils.isTablet ? R.menu.art_menu_tablet :
				R.menu.art_menu_phone, menu);
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The enabled state follows the stored size at the moment the menu opens.
		if (menu != null) {
			// The enabled state mirrors the MIN_TEXT_SIZE..MAX_TEXT_SIZE clamp in fontDec and
			// fontInc.
			menu.findItem(R.id.menuArtFontDec).setEnabled(AppPref.getInstance().getTextSize() > Consts.MIN_TEXT_SIZE);
			menu.findItem(R.id.menuArtFontInc).setEnabled(AppPref.getInstance().getTextSize() < Consts.MAX_TEXT_SIZE);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Full screen is reapplied 100 ms after any menu choice.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.setFullScreen(ArtViewActivity.this); 
			}
		}, 100);
		switch (item.getItemId()) {
		case R.id.menuArtFontInc:
			scrollView.fontInc();
			break;
		case R.id.menuArtFontDec:
			scrollView.fontDec();
			break;
		case R.id.menuArtFontDefault:
			scrollView.fontDefault();
			break;
		case R.id.menuArtSearch:
			Intent searchIntent = new Intent();
			searchIntent.setClass(this, SearchViewActivity.class);
			searchIntent.putIntegerArrayListExtra(Consts.INDEXES, indexes);
			startActivity(searchIntent);
			break;
		case R.id.menuArtHome:
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	protected void onStart() {
		Stat.getInstance().activityStarted();
		// The current article is reloaded on every start, before super.onStart.
		scrollView.show(indexInList);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Stat.getInstance().activityStopped();
		super.onStop();
	}
	
	/**
	 * Order: close the gallery, else step back through history, else leave. Example: history [2,
	 * 5, 7] pops to [2, 5] and shows position 5.
	 */
	@Override
	public void onBackPressed() {
		if (scrollView.isGalleryOpen())
			scrollView.closeGallery();
		else if (history.size() > 1) {
			history.pop();
			scrollView.gotoItem(history.peek());
		} else
			super.onBackPressed();
	}

	private void setLastIndex() {
		// The last index is stored only for activities started with ART_CURRENT set.
		if (getIntent().getBooleanExtra(Consts.ART_CURRENT, false)) {
			FilesDatabase.getInstance().setLastIndex(IssueManager.current, indexInList);
		}
	}
	
	/**
	 * Static nested handler that reaches the activity through the reference passed to its
	 * constructor.
	 */
	private static class BarsHandler extends Handler {
		public static final int FLAG_EXPIRED = 1;
		private ArtViewActivity activity;
		
		public BarsHandler(ArtViewActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Hiding is skipped while the scrubber is seeking, and this does not re-arm the timer.
			if (msg.what == BarsHandler.FLAG_EXPIRED && !activity.scrubberView.isSeeking())
				activity.showBars(false);
		}
		
	}


}
