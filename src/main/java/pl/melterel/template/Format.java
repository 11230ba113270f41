/*
 * Two document formats, EPUB and PDF, as enum constants.
 */
package pl.melterel.template;

public enum Format {
	fmtEPub,
	fmtPdf
}
