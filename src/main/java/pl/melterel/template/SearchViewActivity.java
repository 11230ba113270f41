/*
 * Searches the current issue for text typed into the search field and shows the matching articles
 * or PDF pages as a grid of thumbnails; tapping one opens the matching viewer over just the
 * results. A keyboard search action reaches onEditorAction, which calls doSearch. doSearch queues
 * a background task that collects matching indexes and, back on the UI thread, swaps them into
 * foundIndexes and calls refreshList to build a new adapter. The size listener keeps width and
 * height, which decide the column count, and once results exist it rebuilds the grid on every size
 * change. The last searched text is saved with the instance state and searched again at the first
 * size change after recreation.
 */
package pl.melterel.template;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;

public class SearchViewActivity extends AppCompatActivity implements TextView.OnEditorActionListener, FoundItemView.OnFoundClickListener
{
	private static final String TAG = "SearchViewActivity";
	/**
	 * Column counts for the grid: three when the root layout is at least as wide as it is tall,
	 * two when it is taller than wide.
	 */
	private static final int horizontalColumnCount = 3;
	private static final int verticalColumnCount = 2;
	private static final String KEY_SEARCH_TEXT = "searchText";

	private GridLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private EditText edText;
	/**
	 * Indexes matched by the latest search, in the order the search produced them; replaced as a
	 * whole when a search ends and handed to the viewer on click.
	 */
	private volatile ArrayList<Integer> foundIndexes = new ArrayList<>();
	private FoundAdapter adapter;
	private boolean showingResult;
	/**
	 * Article or page indexes to search within, taken from the launching intent; doSearch checks
	 * only these.
	 */
	private volatile ArrayList<Integer> indexes;
	private ArrayList<FoundData> adapterData = new ArrayList<>();
	/**
	 * Last size reported by layMain; both stay 0 until the first size change.
	 */
	private int width, height;
	/**
	 * restoredSearchText holds a search to repeat after recreation and is cleared once used, while
	 * lastSearchedText is the value that gets saved.
	 */
	private String restoredSearchText;
	private String lastSearchedText;
	private CustomRelativeLayout layMain;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the app is not initialized, neither the layout nor the layout manager is set up
		// here, and Checker.startApp is called instead.
		if (Checker.appInitialized())
		{
			setContentView(R.layout.search);

			indexes = getIntent().getIntegerArrayListExtra(Consts.INDEXES);

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarSearch);
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.arrow_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

			if (savedInstanceState != null)
			{
				restoredSearchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
				// A saved text means results were on screen, so the size listener should bring
				// them back; a null saved text leaves showingResult false and the grid empty.
				showingResult = restoredSearchText != null;
			}

			layMain = (CustomRelativeLayout) findViewById(R.id.laySearchMain);
			layMain.setOnSizeChangedListener(new OnSizeChangedListener()
			{
				@Override
				public void sizeChanged(Object sender, int w, int h)
				{
					// The first call after layout supplies the real size; until then
					// getColumnCount sees 0 by 0 and picks three columns.
					width = w;
					height = h;

					if (showingResult)
					{
						// Repeat the saved search once, then clear the text so that later size
						// changes, such as a tablet rotating, only rebuild the grid from
						// foundIndexes with the new column count.
						if (restoredSearchText != null)
						{
							doSearch(restoredSearchText);
							restoredSearchText = null;
						}
						else
							refreshList();
					}
				}
			});

			edText = (EditText) findViewById(R.id.edSearch);
			edText.setTypeface(Fonts.robotoRegular);
			edText.setOnEditorActionListener(this);

			recyclerView = (RecyclerView) findViewById(R.id.recSearch);

			// The span count set here is provisional, because refreshList sets it again from the
			// measured size before any results are shown.
			layoutManager = new GridLayoutManager(this, getColumnCount(), GridLayoutManager.VERTICAL, false);
			recyclerView.setLayoutManager(layoutManager);

			// Phones are kept in portrait that follows the sensor; tablets may rotate, and the
			// size listener then rebuilds the grid.
			if (!Utils.isTablet)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else
			Checker.startApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Null when nothing was searched, so onCreate restores no results.
		outState.putString(KEY_SEARCH_TEXT, lastSearchedText);
		super.onSaveInstanceState(outState);
	}

	private int getColumnCount()
	{
		// Example: 1080 by 1920 gives 2 columns, 1920 by 1080 gives 3, and a square or the initial
		// 0 by 0 gives 3.
		return width < height ? verticalColumnCount : horizontalColumnCount;
	}

	@Override
	protected void onStart()
	{
		Stat.getInstance().activityStarted();
		Stat.getInstance().add(Stat.statOtherOpened, "");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		Stat.getInstance().activityStopped();
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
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
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		boolean res = false;

		// Only the keyboard search action with a non-empty field starts a search, using the
		// trimmed text; returning true tells the editor the action was handled.
		if ((!edText.getText().toString().equals("")) && (actionId == EditorInfo.IME_ACTION_SEARCH))
		{
			doSearch(edText.getText().toString().trim());
			res = true;
		}

		return res;
	}

	//----------------------------------
	private void doSearch(final String text)
	{
		// Recorded before the search runs, so a state save during the search still restores this
		// text.
		lastSearchedText = text;

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edText.getWindowToken(), 0);

		// The busy indicator stays up until refreshList hides it, which happens in onPostExecute.
		Utils.Busy.show(SearchViewActivity.this, getString(R.string.busy_title_search));

		// Cleared here on the UI thread. The background task fills its own list, which replaces
		// this one in onPostExecute, so refreshList never reads a list that is being filled.
		foundIndexes.clear();

		QueueAsyncTask task = new QueueAsyncTask()
		{
			private final ArrayList<Integer> found = new ArrayList<>();

			@Override
			protected Void doInBackground(Void... params)
			{
				switch (IssueManager.current.getFormat())
				{
					case fmtEPub:
					{
						// Each article in indexes is tested in turn, so found keeps their order;
						// for indexes [0, 3, 5] with the text in 3 and 5, found is [3, 5].
						for (Integer i : indexes)
						{
							ArtData data = IssueManager.current.getArtList().get(i);

							if (data.containsText(text))
								found.add(i);
						}
					}
					break;

					case fmtPdf:
					{
						// For PDFs the document does the matching over the same index list, and
						// its result is appended as returned.
						found.addAll(IssueManager.current.getDocument().findText(text, indexes));
					}
					break;
				}
				
				// Any other format leaves found empty, so the grid comes back empty.
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				// Assigned on the UI thread, after which refreshList reads the new list.
				foundIndexes = found;
				refreshList();
				super.onPostExecute(aVoid);
			}
		};
		// Queued on the same queue used for PDF rendering, which a closed PDF reader leaves
		// destroyed, so it is renewed first.
		AsyncTaskQueue.getPdfRenderInstance().renew();
		AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
	}

	//----------------------------
	private void refreshList()
	{
		int columnCount = getColumnCount();
		layoutManager.setSpanCount(columnCount);

		int gap = getResources().getDimensionPixelSize(R.dimen.issueListTabletGap);

		// adapterData is reused across refreshes, while the adapter takes its own copy, so
		// clearing here never changes the list of an adapter that is still attached.
		adapterData.clear();
		for (Integer i : foundIndexes)
			adapterData.add(new FoundData(i, getItemTitle(i)));

		adapter = new FoundAdapter(adapterData, IssueManager.current.getThumbs(), columnCount, gap, this);
		// The first refresh sets the adapter; later ones swap it in without first removing and
		// recycling the existing views.
		if (recyclerView.getAdapter() != null)
			recyclerView.swapAdapter(adapter, false);
		else
			recyclerView.setAdapter(adapter);

		// From here on, every size change rebuilds the grid.
		showingResult = true;
		Utils.Busy.hide();
	}

	//---------------------------------------------------------------------
	private String getItemTitle(int index)
	{
		String title = null;

		// Articles show their own title; PDF pages show a one-based page number, so index 0
		// becomes "1"; any other format gives null.
		switch (IssueManager.current.getFormat())
		{
			case fmtEPub:
				title = IssueManager.current.getArtList().get(index).getTitle();
				break;

			case fmtPdf:
				title = String.valueOf(index + 1);
				break;
		}

		return title;
	}

	//------------------------------------
	@Override
	public void onClick(int index)
	{
		// Both viewers get the whole result list and the position of the clicked index within it;
		// for foundIndexes [4, 9, 12], tapping 9 sends position 1.
		switch (IssueManager.current.getFormat())
		{
			case fmtEPub:
			{
				Intent artIntent = new Intent();
				artIntent.setClass(this, ArtViewActivity.class);
				artIntent.putExtra(Consts.ART_CURRENT, false);
				artIntent.putIntegerArrayListExtra(Consts.INDEXES, foundIndexes);
				artIntent.putExtra(Consts.ART_SHOW_INDEX, foundIndexes.indexOf(index));
				startActivity(artIntent);
			}
			break;

			case fmtPdf:
			{
				Intent pdfIntent = new Intent();
				pdfIntent.setClass(this, PdfViewActivity.class);
				pdfIntent.putExtra(Consts.PDF_CURRENT, false);
				pdfIntent.putIntegerArrayListExtra(Consts.INDEXES, foundIndexes);
				pdfIntent.putExtra(Consts.PDF_SHOW_INDEX, foundIndexes.indexOf(index));
				startActivity(pdfIntent);
			}
			break;
		}
	}

	//--------------------------------
	private static class FoundData
	{
		/**
		 * One grid cell: the article or page index and the title shown for it.
		 */
		public int index;
		public String title;

		public FoundData(int index, String title)
		{
			this.index = index;
			this.title = title;
		}
	}

	//--------------------------------------------------
	private static class FoundViewHolder extends RecyclerView.ViewHolder
	{
		public FoundViewHolder(FoundItemView view)
		{
			super(view);
		}
	}

	//------------------------------------------------
	private static class FoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private static final String TAG = "FoundAdapter";

		private ArrayList<FoundData> dataSet;
		private ThumbSource thumbSource;
		private int columnCount;
		private int gap;
		private FoundItemView.OnFoundClickListener listener;

		//---------------------------------------------------------------------------------------------------------------------------------
		public FoundAdapter(ArrayList<FoundData> dataSet, ThumbSource thumbSource, int columnCount, int gap, FoundItemView.OnFoundClickListener listener)
		{
			// Copies the list because the activity clears and refills its own list on every
			// refresh.
			this.dataSet = new ArrayList<>(dataSet);
			this.thumbSource = thumbSource;
			this.columnCount = columnCount;
			this.gap = gap;
			this.listener = listener;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new FoundViewHolder(new FoundItemView(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			FoundItemView view = (FoundItemView) holder.itemView;

			FoundData data = dataSet.get(position);

			// Thumbnail path and size come from the thumb source, keyed by the article or page
			// index rather than the grid position.
			view.setData(data.index, data.title, thumbSource.getPixelFilePath(data.index), thumbSource.getWidth(), thumbSource.getHeight());

			// New params on each bind, because a recycled view would otherwise keep the margins of
			// its previous position.
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			// Each cell gets the gap on its right and bottom, and only the first row and first
			// column add it on top and left, so every edge and every space between cells gets
			// exactly one gap; with 2 columns, position 0 gets all four sides, 1 adds top, 2 adds
			// left, and 3 keeps only right and bottom.
			params.bottomMargin = gap;
			params.rightMargin = gap;

			// first row
			if (position < columnCount)
				params.topMargin = gap;

			// first column
			if (position % columnCount == 0)
				params.leftMargin = gap;

			view.setLayoutParams(params);

			view.setOnFoundClickListener(listener);
		}

		/**
		 * Cells are told through onShow and onHide when they enter and leave the window.
		 */
		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
		{
			((FoundItemView) holder.itemView).onShow();
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
		{
			((FoundItemView) holder.itemView).onHide();
		}

		@Override
		public int getItemCount()
		{
			return dataSet.size();
		}
	}
}
