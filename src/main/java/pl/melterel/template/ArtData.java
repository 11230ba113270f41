/*
 * One article of an issue, built from a database cursor row of ar_ columns or from separate
 * values, and turned back into a row by getValues, which adds the owning IssueManager's guid. Also
 * offers a case-insensitive search over the article file's text, which is read and cleaned on the
 * first search and then cached.
 */
package pl.melterel.template;

import android.content.ContentValues;
import android.database.Cursor;

public class ArtData
{
	private IssueManager im;
	private String id;
	private String href;
	private String path;
	private int artIndex;
	private String title;
	private String section;
	private String url;
	private String text = "";
	
	public ArtData(IssueManager im, Cursor cursor)
	{
		this.im = im;
		href = cursor.getString(cursor.getColumnIndex("ar_href"));
		path = cursor.getString(cursor.getColumnIndex("ar_path"));
		artIndex = cursor.getInt(cursor.getColumnIndex("ar_index"));
		title = cursor.getString(cursor.getColumnIndex("ar_title"));
		section = cursor.getString(cursor.getColumnIndex("ar_section"));
		url = cursor.getString(cursor.getColumnIndex("ar_url"));
		id = cursor.getString(cursor.getColumnIndex("ar_id"));
	}

	public ArtData(IssueManager im, String id, String href, String path, String title,
								String section, String url, int index)
	{
		this.im = im;
		this.id = id;
		this.href = href;
		this.path = path;
		// Null title, section and URL become "" here, while the cursor constructor keeps nulls
		// from the row.
		this.title = title == null ? "" : title;
		this.section = section == null ? "" : section;
		this.url = url == null ? "" : url;
		this.artIndex = index;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public ContentValues getValues()
	{
		ContentValues res = new ContentValues();
		// The owning issue's guid ties each article row to its issue.
		res.put("ar_isguid", im.guid);
		res.put("ar_href", href);
		res.put("ar_path", path);
		res.put("ar_index", artIndex);
		res.put("ar_title", title);
		res.put("ar_section", section);
		res.put("ar_url", url);
		res.put("ar_id", id);
		return res;
	}
	
	// plain lower-case article text without tags and soft hyphens, loaded lazily
	private String getText()
	{
		if (text.equals(""))
			text = Utils.removeTags(Utils.getTextFromFile(path)).
					replace("\u00AD", "").toLowerCase();
		return text;
	}
	
	public boolean containsText(String text)
	{
		// Both sides are lower-cased, so "Report" finds "report"; an empty query matches every
		// article.
		return getText().contains(text.toLowerCase());
	}
}
