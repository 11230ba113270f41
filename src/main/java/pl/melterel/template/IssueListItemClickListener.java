/*
 * Callbacks for user actions on an issue card, each receiving that issue's id string.
 */
package pl.melterel.template;

public interface IssueListItemClickListener {
    void onButtonUniClick(String id);

    void onButtonSubscribeClick(String id);

    void onButtonCancelClick(String id);

    void onCoverClick(String id);

    void onCardClick(String id);

    void onButtonUpdateClick(String id);

    void onButtonDeleteClick(String id);
}
