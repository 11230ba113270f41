/*
 * Callback that is told an IssueManager's new IssueStatus.
 */
package pl.melterel.template;

public interface IssueStatusChangedListener {
    void onStatusChanged(IssueManager im, IssueStatus status);
}
