/*
 * Purchase and download states of an issue, which drive button labels.
 */
package pl.melterel.template;

public enum IssueStatus {
	stNotPurchased,
	stPurchased,
	stDownloading,
	stPreparing,
	stReady,
	stDefault
};
