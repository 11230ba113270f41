/*
 * Displays a document's pages in a swipeable page view, with a scrubber and a toolbar that hide
 * themselves after a delay. onCreate takes the page indexes from the intent and the document from
 * the current issue. The page view is filled only once the layout reports its size. Each page
 * change updates the scrubber, the saved reading position and a history stack that Back walks
 * through. When only one history entry is left, Back tears down the page view and finishes the
 * activity.
 */
package pl.melterel.template;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Stack;

public class PdfViewActivity extends AppCompatActivity implements OnSizeChangedListener, ScrubberView.ScrubberListener, PageSlideView.PageSlideListener
{
	private static final String TAG = PdfViewActivity.class.getSimpleName();

	private static final String KEY_PAGE_INDEX = "pageIndex";

	/**
	 * Milliseconds the bars stay visible after the last timer request before BarsHandler hides
	 * them.
	 */
	private static final int barsDelay = 3000;
	/**
	 * MSG_TIMER hides the bars once the delay passes, unless the scrubber is still being dragged.
	 */
	private static class BarsHandler extends Handler
	{
		private PdfViewActivity activity;
		public BarsHandler(PdfViewActivity activity) { this.activity = activity; }
		@Override 
		public void handleMessage(Message msg) 
		{
			if(msg.what == Consts.MSG_TIMER && !activity.scrubberView.isSeeking())
				activity.showBars(false);
		}
	}

	/**
	 * Pages visited, starting with the opening page; the same page is never pushed twice in a row,
	 * so each Back step shows a different page.
	 */
	private Stack<Integer> history = new Stack<Integer>();

	private int index;
	private int width;
	private int height;
	private volatile ArrayList<Integer> indexes;
	private PdfDocument doc;
	private PageSlideView slideView;
	private ScrubberView scrubberView;
	private CardView toolbarCard;
	private BarsHandler barsHandler = new BarsHandler(this);
	private boolean barsVisible;
	/**
	 * Set once teardown starts, so a second exit request neither destroys the page view again nor
	 * finishes twice.
	 */
	private boolean cleared;

	@SuppressLint("InlinedApi") @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If the app is not initialized, control passes to Checker.startApp and none of the views
		// are set up.
		if(Checker.appInitialized())
		{
			setContentView(R.layout.pdf_view);
			Utils.setFullScreen(this);

			AsyncTaskQueue.getPdfRenderInstance().renew();
			indexes = getIntent().getIntegerArrayListExtra(Consts.INDEXES);
			doc = IssueManager.current.getDocument();

			//layout
			CustomRelativeLayout layMain = (CustomRelativeLayout)findViewById(R.id.layPdfMain);
			// Filling the page view needs its dimensions, so the first setData and show happen in
			// sizeChanged rather than here.
			layMain.setOnSizeChangedListener(this);

			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarPdf);
			setSupportActionBar(toolbar);

			toolbar.setNavigationIcon(R.drawable.arrow_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					onBackPressed();
				}
			});

			slideView = (PageSlideView)findViewById(R.id.slidePdf);
			slideView.setPageSlideListener(this);

			// A saved index restored after recreation takes priority over the intent's start page,
			// which defaults to 0.
			if(savedInstanceState != null)
				index = savedInstanceState.getInt(KEY_PAGE_INDEX);
			else
				index = getIntent().getIntExtra(Consts.PDF_SHOW_INDEX, 0);			
			history.push(index);

			scrubberView = (ScrubberView)findViewById(R.id.scrubPdf);
			scrubberView.setData(IssueManager.current.getThumbs(), indexes);
			scrubberView.setScrubberListener(this);	
			scrubberView.setIndex(index);
			
			toolbarCard = (CardView)findViewById(R.id.cardPdf);
			// The bars start hidden, and hiding them does not start the timer.
			showBars(false);

			// On phones the title shows the issue date and orientation is locked to sensor
			// portrait; tablets keep the default title and rotate freely.
			if(!Utils.isTablet)
				getSupportActionBar().setTitle(IssueManager.current.dateStr);
			
			if(!Utils.isTablet)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else
			Checker.startApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(KEY_PAGE_INDEX, index);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void sizeChanged(Object sender, int w, int h)
	{
		// Only a real change in dimensions rebuilds the page view; a repeated callback with the
		// same size is ignored.
		if(w != width || h != height)
		{
			width = w;
			height = h;
			resize();
		}
	}

	private void resize()
	{
		slideView.setData(this, indexes, doc, width, height);
		slideView.show(index);
	}

	@Override
	public void onMovePrev()
	{
		slideView.movePrev();
	}

	@Override
	public void onMoveNext()
	{
		slideView.moveNext();
	}

	@Override
	public void onMoveTo(int index)
	{
		slideView.show(index);
	}

	@Override
	public void onSetTimer()
	{
		setBarsTimer();
	}

	private void toggleBars()
	{
		showBars(!barsVisible);
	}

	/**
	 * Showing the bars restarts the hide timer and reapplies full screen. The toolbar is made
	 * INVISIBLE rather than GONE, so it keeps its layout space.
	 */
	private void showBars(boolean show)
	{
		scrubberView.showBar(show);
		toolbarCard.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if(show)
		{
			setBarsTimer();
			Utils.setFullScreen(this);
		}
		barsVisible = show;
	}

	@Override
	public void onPageChanged(int index)
	{
		this.index = index;
		scrubberView.setIndex(index);

		setLastIndex();

		// A page is pushed only when it differs from the top of the stack, so moving 3, then 4,
		// then 4 leaves [3, 4].
		if(history.peek() != index)
			history.push(index);	
	}

	@Override
	public void onPageClick()
	{
		toggleBars();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.pdf_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch(item.getItemId())
		{
		case R.id.menuPdfHome:
			exit();
			break;

		case R.id.menuPdfSearch:
			slideView.clearRender();
			Intent searchIntent = new Intent();
			searchIntent.setClass(this, SearchViewActivity.class);
			searchIntent.putIntegerArrayListExtra(Consts.INDEXES, indexes);
			startAppActivity(searchIntent);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void startAppActivity(Intent intent)
	{
		slideView.clearRender();
		startActivity(intent);
	}

	@Override
	protected void onStart()
	{
		Stat.getInstance().activityStarted();
		// The current page is shown on every start, so pages cleared before opening search are
		// rendered again on return.
		slideView.show(index);
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		AsyncTaskQueue.getPdfRenderInstance().renew();
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		Stat.getInstance().activityStopped();
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// With history [0, 5, 7], Back pops 7 and shows 5; with a single entry left, the activity
		// exits instead.
		if(history.size() > 1)
		{
			history.pop();
			slideView.show(history.peek());
		}
		else
			exit();
	}

	private void exit()
	{
		if(!cleared)
		{
			cleared = true;
			// finish is called only after the page view reports that its destruction has
			// completed.
			slideView.destroy(new OnDestroyListener()
			{
				@Override public void destroyed()
				{
					finish();
				}
			});
		}
	}

	private void setLastIndex()
	{
		// The reading position is stored only when the intent marks this as the current issue.
		if(getIntent().getBooleanExtra(Consts.PDF_CURRENT, false))
			FilesDatabase.getInstance().setLastIndex(IssueManager.current, index);
	}

	public void setBarsTimer()
	{
		// Removing any pending message first means only the latest request counts, and each call
		// restarts the full delay.
		barsHandler.removeMessages(Consts.MSG_TIMER);
		barsHandler.sendEmptyMessageDelayed(Consts.MSG_TIMER, barsDelay);
	}
}
