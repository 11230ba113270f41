/*
 * Adapts an IssueManager to the IssueListData interface by forwarding every call to it: the
 * getters read its public fields or status methods, preview scaling goes to its preview data, and
 * listener registration goes to its listener list, so the adapter holds no state of its own.
 */
package pl.melterel.template;

class IssueListProvider implements IssueListData {

	private IssueManager issueManager;
	
	
	public IssueListProvider(IssueManager issueManager) {
		super();
		this.issueManager = issueManager;
	}

	@Override
	public String getId() {
		return issueManager.guid;
	}

	@Override
	public String getDate() {
		return issueManager.dateStr;
	}

	@Override
	public String getTitle() {
		return issueManager.issName;
	}

	@Override
	public String getText() {
		return issueManager.issDesc;
	}
	
	@Override
	public String getPrice() {
		return issueManager.price;
	}

	@Override
	public void genScaledPreview(int width, int height, GenScaledPreviewListener listener) {
		issueManager.getPrevData().genScaledPreview(width, height, listener);
	}

	@Override
	public IssueStatus getStatus() {
		return issueManager.getStatus();
	}

	@Override
	public String getPhase() {
		return issueManager.getPhase();
	}

	@Override
	public int getProgress() {
		return issueManager.getProgress();
	}
	
	@Override
	public boolean hasUpdate() {
		// An update is reported only when the issue's content is already on hand (status ready)
		// and the manager's update flag is set; in any other status the flag is ignored.
		return (getStatus() == IssueStatus.stReady) && issueManager.update;
	}

	@Override
	public void addListener(IssueListDataListener listener) {
		issueManager.addListener(listener);
	}

	@Override
	public void removeListener(IssueListDataListener listener) {
		issueManager.removeListener(listener);
	}
	
}
