package pl.melterel.template;

import android.view.ViewGroup;

/**
 * A view of one issue in the list.
 */
public interface IssueListBaseItem {
    void setData(IssueListData itemData);

    void setClickListener(IssueListItemClickListener listener);

    void onShow();

    void onHide();

    void setLayoutParams(ViewGroup.LayoutParams params);
}
