/*
 * Callbacks for an IssueListPageView's refresh (start, list refresh, finish), each given the
 * sender.
 */
package pl.melterel.template;

public interface RefreshListener {
    void onStart(IssueListPageView sender);

    void onRefreshList(IssueListPageView sender);

    void onFinished(IssueListPageView sender);
}
