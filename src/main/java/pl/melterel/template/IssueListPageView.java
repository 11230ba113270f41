/*
 * Lists issue providers in a RecyclerView grid inside a SwipeRefreshLayout. refreshList filters
 * ProdManager's providers by the current selection and builds a fresh adapter with a column count
 * taken from the last measured size. It runs after each size change and when a full load reports
 * its prices step. refresh starts ProdManager.loadFullAsync at most once at a time and reports
 * start, list rebuild and finish to an optional RefreshListener. The scroll position is saved to a
 * Bundle and applied on the next refreshList.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class IssueListPageView extends FrameLayout {
    private static final String TAG = "IssueListPageView";
    /**
     * Tablet column counts: three when the page is at least as wide as it is tall, two when it is
     * taller than wide.
     */
    private static final int horizontalColumnCount = 3;
    private static final int verticalColumnCount = 2;
    /**
     * Last size from the size-changed callback; both are 0 before it, and since 0 < 0 is false a
     * tablet then counts three columns.
     */
    private int width;
    private int height;
    private CustomRelativeLayout layMain;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private IssueListItemClickListener itemClickListener;
    private IssuesAdapter adapter;
    private RefreshListener refreshListener;
    /**
     * Guards against overlapping loads; set in refresh and cleared only in onFinished or onError.
     */
    private boolean refreshing;
    /**
     * Cleared and refilled by each refreshList and handed to the new adapter as its data set.
     */
    private ArrayList<IssueListProvider> providers = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private int issueSelection = allIssues;

    public static final int allIssues = 0;
    public static final int myIssues = 1;
    private static final String KEY_SCROLL_POS = "scrollPos";
    /**
     * -1 means no saved position is waiting to be applied.
     */
    private int restoredScrollPosition = -1;
    private Activity activity;

    /**
     * Affects only the pull gesture; a direct refresh() call still loads.
     */
    private boolean refreshingEnabled = true;

    public IssueListPageView(Context context) {
        super(context);

        init();
    }

    public IssueListPageView(Context context, AttributeSet attr) {
        super(context, attr);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.issue_list_page, this);

        layMain = (CustomRelativeLayout) findViewById(R.id.layIssueMain);

        recyclerView = (RecyclerView) findViewById(R.id.recIssue);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swrIssue);

        // Stores the new size, then posts refreshList so the rebuild runs after this callback
        // returns rather than inside it.
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int w, int h) {
                width = w;
                height = h;
                layMain.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        });

        // The span count of 2 is only a starting value; every refreshList overwrites it.
        layoutManager = new GridLayoutManager(getContext(), verticalColumnCount, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 takes the whole row and the rest one span each: with three columns,
                // item 0 fills row one and items 1 to 3 share row two.
                return (position == 0) ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a full load is running or pulling is disabled, the gesture is ignored and
                // the spinner is switched off at once.
                if (!ProdManager.getInstance().isFullLoading() && refreshingEnabled)
                    refresh(null);
                else
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    public void enableRefreshing() {
        refreshingEnabled = true;
    }

    public void disableRefreshing() {
        refreshingEnabled = false;
    }

    public void setItemClickListener(IssueListItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSelection(int selection) {
        issueSelection = selection;
    }

    public void startRefresh() {
        // Only shows the spinner; no load is started.
        refreshLayout.setRefreshing(true);
    }

    public void endRefresh() {
        refreshLayout.setRefreshing(false);
    }

    public void refreshList() {
        int columnCount = getColumnCount();
        // Must precede building the adapter so the span count matches the columnCount used for
        // margins.
        layoutManager.setSpanCount(columnCount);

        providers.clear();
        for (IssueListProvider isp : ProdManager.getInstance().getIssueListProviders()) {
            // allIssues keeps every provider and myIssues keeps those whose status is not
            // stNotPurchased; any other selection value keeps none.
            if (issueSelection == allIssues ||
                    (issueSelection == myIssues && isp.getStatus() != IssueStatus.stNotPurchased)) {
                providers.add(isp);
            }
        }

        int gap = getResources().getDimensionPixelSize(Utils.isTablet ? R.dimen.issueListTabletGap : R.dimen.issueListPhoneGap);
        adapter = new IssuesAdapter(providers, columnCount, gap, itemClickListener);

        // After the first call an adapter already exists and is replaced with swapAdapter; the
        // very first call uses setAdapter.
        if (recyclerView.getAdapter() != null) {
            recyclerView.swapAdapter(adapter, false);
        } else {
            recyclerView.setAdapter(adapter);
        }

        // A restored position is applied once and then reset, so later rebuilds keep the current
        // scroll.
        if (restoredScrollPosition >= 0) {
            recyclerView.scrollToPosition(restoredScrollPosition);
            restoredScrollPosition = -1;
        }
    }

    private int getColumnCount() {
        // Phones always get one column; for example, a tablet at 800 by 1280 gets two, and at 1280
        // by 800 gets three.
        return Utils.isTablet ? (width < height) ? verticalColumnCount : horizontalColumnCount : 1;
    }

    public void refresh(final ServerTaskListener listener) {
        // A call made while a load is running starts nothing and reports completion to its
        // listener at once; the listener may be null, as it is from the swipe gesture.
        if (!refreshing) {
            refreshing = true;

            if (refreshListener != null)
                refreshListener.onStart(IssueListPageView.this);

            // The caller's listener goes to the ServerTaskListener constructor, and each override
            // below ends by calling the superclass method.
            loadFull(activity, new ServerTaskListener(listener) {

                @Override
                public void onLoadStepFinished(LoadStep step) {

                    // The grid is rebuilt as soon as prices have loaded, before the whole load
                    // finishes.
                    if (step == LoadStep.lsPrices) {
                        refreshList();

                        if (refreshListener != null)
                            refreshListener.onRefreshList(IssueListPageView.this);
                    }
                }

                @Override
                public void onFinished() {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);

                    // The need-refresh preference is cleared only on success; after an error it is
                    // left as it was.
                    AppPref.getInstance().setNeedRefresh(false);

                    if (refreshListener != null)
                        refreshListener.onFinished(IssueListPageView.this);


                    super.onFinished();
                }

                @Override
                public void onError(int code, String msg) {
                    refreshing = false;
                    refreshLayout.setRefreshing(false);

                    // On error an alert is shown, and the RefreshListener receives the same
                    // onFinished call as on success.
                    CustomAlert.showError(getContext(), msg);

                    if (refreshListener != null)
                        refreshListener.onFinished(IssueListPageView.this);

                    super.onError(code, msg);
                }
            });
        } else {
            if (listener != null)
                listener.onFinished();
        }
    }

    private void loadFull(Activity activity, ServerTaskListener listener) {
        ProdManager.getInstance().loadFullAsync(activity, listener);
    }

    /**
     * Builds one card per provider, choosing the feature card for position 0 on tablets, and sets
     * margins and the click listener on every bind.
     */
    private static class IssuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final String TAG = "IssuesAdapter";

        private static final int VIEW_MAIN = 1;
        private static final int VIEW_ITEM = 2;

        private ArrayList<? extends IssueListData> dataSet;

        private IssueListItemClickListener listener;

        private int columnCount;
        private int gap;

        public IssuesAdapter(ArrayList<? extends IssueListData> dataSet, int columnCount, int gap, IssueListItemClickListener listener) {
            this.dataSet = dataSet;
            this.columnCount = columnCount;
            this.gap = gap;
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // Phones never get VIEW_MAIN; there the full-width first row comes from the single
            // column.
            return (Utils.isTablet && (position == 0)) ? VIEW_MAIN : VIEW_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for an unknown view type, and getItemViewType produces just the two
            // known ones.
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case VIEW_MAIN:
                    holder = new ViewHolderMain(new IssueListMainItemView(parent.getContext()));
                    break;
                case VIEW_ITEM:
                    holder = new ViewHolderItem(new IssueListItemView(parent.getContext()));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because both card classes implement IssueListBaseItem.
            IssueListBaseItem view = (IssueListBaseItem) holder.itemView;
            view.setData(dataSet.get(position));

            // Fresh layout params on every bind: a bottom gap always, and on phones a gap on both
            // sides.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = gap;

            if (Utils.isTablet) {
                // On tablets the feature card gets no side margins, and each other card gets a
                // right gap plus a left gap when it starts a row: with three columns, positions 1,
                // 4 and 7 get both.
                if (position > 0) {
                    params.rightMargin = gap;

                    if (((position - 1) % columnCount) == 0) {
                        params.leftMargin = gap;
                    }
                }
            } else {
                params.rightMargin = gap;
                params.leftMargin = gap;
            }

            view.setLayoutParams(params);

            // Set on every bind because a reused card may still carry the listener from its
            // previous position.
            view.setClickListener(listener);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            IssueListBaseItem view = (IssueListBaseItem) holder.itemView;
            // The card's show and hide hooks follow window attach and detach, not binding.
            view.onShow();
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            IssueListBaseItem view = (IssueListBaseItem) holder.itemView;
            view.onHide();
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    private static class ViewHolderMain extends RecyclerView.ViewHolder {
        public ViewHolderMain(IssueListMainItemView view) {
            super(view);
        }
    }

    private static class ViewHolderItem extends RecyclerView.ViewHolder {
        public ViewHolderItem(IssueListItemView view) {
            super(view);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stores RecyclerView.NO_POSITION (-1) when no item is fully visible, which the restore
        // treats as nothing to apply.
        outState.putInt(KEY_SCROLL_POS, layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, so a bundle without it scrolls to the
        // top on the next refreshList.
        restoredScrollPosition = savedInstanceState.getInt(KEY_SCROLL_POS);
    }
}
