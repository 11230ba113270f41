package pl.melterel.template;

/**
 * Thumbnails of an issue's items: a title and a pixel file of getWidth x getHeight per index.
 */
public interface ThumbSource {
	String getText(int index);

	String getPixelFilePath(int index);

	int getWidth();

	int getHeight();
}
