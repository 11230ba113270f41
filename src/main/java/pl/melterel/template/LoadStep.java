/*
 * Stages of the full startup load that are reported to ServerTaskListener.
 */
package pl.melterel.template;

public enum LoadStep {
	lsConnect,
	lsHorBanner,
	lsVertBanner,
	lsRestorePurchases,
	lsIssueList,
	lsPreview,
	lsRefreshSubscriptions,
	lsSubscriptions,
	lsPrices,
}
