/*
 * Read-only view of one issue's text, status, phase and progress, plus listener registration and
 * asynchronous scaled-cover generation.
 */
package pl.melterel.template;

interface IssueListData {

    String getTitle();

    String getId();

    String getPrice();

    String getDate();

    String getText();

    IssueStatus getStatus();

    String getPhase();

    int getProgress();

    boolean hasUpdate();

    void addListener(IssueListDataListener listener);

    void removeListener(IssueListDataListener listener);

    void genScaledPreview(int width, int height, GenScaledPreviewListener callback);
}
