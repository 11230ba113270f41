package pl.melterel.template;

/**
 * Changes of one issue's status, progress and download cancel.
 */
public interface IssueListDataListener {
    void onStatusChanged();

    void onProgressChanged();

    void onCanceled();
}
