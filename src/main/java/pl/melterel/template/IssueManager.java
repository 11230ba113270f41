/*
 * Holds one issue's metadata and on-disk layout, and drives getting its content ready for reading.
 * init must run first: it builds the issue directory and its subfolders under the issues directory
 * and sets the starting status. getIssueAsync then takes the first route that applies: already
 * ready, a stored EPUB to unpack and parse, a stored PDF to open, or a download that fetches the
 * issue-changes XML, parses it to pick the format, downloads the data file and processes it.
 * Status and progress changes go to registered listeners and to ProdManager, and IssueListProvider
 * exposes this state to lists.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IssueManager {
	private static final String TAG = "IssueManager";
	
	private static final String icName = "ic.xml";
	private static final String epubName = "content.epub";
	private static final String pdfName = "content.pdf";
	
	/**
	 * Issue metadata kept in public fields: date names the issue directory in init and appears in
	 * toString, dateStr, issName, issDesc and price are shown through IssueListProvider, and icUrl
	 * is where loadIssueChangesAsync fetches the issue-changes file.
	 */
	public volatile boolean isSubscribed;
	public volatile boolean hasCover;
	public boolean update;
	public volatile String guid;
	public volatile String date;
	public volatile String dateStr;
	public volatile String modDate;
	public volatile String issDesc;
	public volatile String issName;
	public volatile String prevUrl;
	public volatile String icUrl;
	public volatile String productId = "";
	public volatile String price = "";
	
	
	public static IssueManager current;
	
	private volatile File issueDir;
	private volatile File epubDir;
	private volatile File artPrevDir;
	private volatile File pagePrevDir;
	private volatile File issuePrevDir;
	/**
	 * Articles of the EPUB, replaced by the parser's list after a fresh extraction; indexList
	 * holds the positions 0 to n-1 of either those articles or the PDF pages.
	 */
	private ArrayList<ArtData> artList = new ArrayList<ArtData>();
	private ArrayList<Integer> indexList = new ArrayList<Integer>();
	/**
	 * Chosen by processIssueChangesAsync from which URL the issue-changes file gives, or set
	 * directly by processEPubAsync and processPdfAsync; loadDataFileAsync switches on it.
	 */
	private volatile Format format;
	private volatile IcParser icParser;
	private OpfParser opfParser;
	private ContainerParser containerParser;
	private PdfDocument pdfDoc;
	/**
	 * Set once content has been processed so getIssueAsync can finish at once; clear and
	 * deleteAsync reset it.
	 */
	private boolean ready;
	private Resources resources;
	
	private volatile IssuePrevData prevData = new IssuePrevData(this);
	private ThumbManager thumbs = new ThumbManager(this);
	private IssueListProvider listProvider = new IssueListProvider(this);
	private ArrayList<IssueListDataListener> listeners = new
			ArrayList<IssueListDataListener>();
	/**
	 * Null until init computes it; notifyStatusChanged notifies only when this actually changes.
	 */
	private IssueStatus currentStatus;

	private int progress; 
	
	/**
	 * Each holds its download task only while it runs, so cancelLoading knows what to cancel;
	 * every callback of that task sets it back to null.
	 */
	private QueueAsyncTask issueChangesLoadingTask;
	private QueueAsyncTask dataFileLoadingTask;
	
	/**
	 * Reads the EPUB package document: item elements build an id-to-href manifest, each itemref
	 * becomes an ArtData numbered in reading order, and a meta named cover marks the issue as
	 * having a cover.
	 */
	private class OpfParser extends DefaultHandler {
		private HashMap<String, String> manifest = new HashMap<String, String>();
		private ArrayList<ArtData> artList = new ArrayList<ArtData>();
		private boolean hasCover;
		private int index;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			switch (qName) {
			case "item":
				String id = attributes.getValue("id");
				String href = attributes.getValue("href");
				manifest.put(id, href);
				break;
			case "itemref":
				id = attributes.getValue("idref");
				// The lookup needs the manifest items to come before the itemrefs; an idref
				// missing from the manifest gives a null href.
				href = manifest.get(id);
				String title = attributes.getValue("title");
				String section = attributes.getValue("section");
				String url = attributes.getValue("url");
				// The full path joins the OPF's directory with the href, so parseContainer must
				// have run first; for example an OPF directory of .../epub/OEBPS and href a1.xhtml
				// gives .../epub/OEBPS/a1.xhtml.
				ArtData ad = new ArtData(IssueManager.this, id, href,
						containerParser.getOpfDir() + "/" + href,
						title, section, url, index);
				artList.add(ad);
				index++;
				break;
			case "meta":
				String name = attributes.getValue("name");
				if ((name != null) && name.equals("cover")) {
					hasCover = true;
				}
			}
		}
		
		public ArrayList<ArtData> getArtList() {
			return artList;
		}

		public boolean hasCover() {
			return hasCover;
		}
	}
	
	/**
	 * Collects the text of each element and, at its end, stores the trimmed value for the four
	 * tags it knows: EPUB URL and size, PDF URL and size; other tags are ignored.
	 */
	private class IcParser extends DefaultHandler {
		private String epubUrl;
		private int epubSize;
		private String pdfUrl;
		private int pdfSize;
		private StringBuilder valBuild = new StringBuilder(Consts.VALUE_SIZE);

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Resetting at every start tag keeps only the text after the latest opening tag, so a
			// leaf element's value is not mixed with text seen earlier.
			valBuild.setLength(0);
		}
		
		public void characters(char ch[], int start, int length)
				throws SAXException {
			valBuild.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String value = valBuild.toString().trim();
			switch (qName) {
			case "eu":
				epubUrl = value;
				break;
			case "es":
				// Empty or non-numeric text makes Integer.valueOf throw NumberFormatException,
				// which processIssueChangesAsync reports as a bad answer.
				epubSize = Integer.valueOf(value);
				break;
			case "pdu":
				pdfUrl = value;
				break;
			case "pds":
				pdfSize = Integer.valueOf(value);
				break;
			}
		}
		
		public String getEpubUrl() {
			return epubUrl;
		}
		
		public int getEpubSize() {
			return epubSize;
		}

		public String getPdfUrl() {
			return pdfUrl;
		}
		
		public int getPdfSize() {
			return pdfSize;
		}
	}
	
	/**
	 * Finds the OPF package path in META-INF/container.xml, taken from the rootfile whose media
	 * type is the OEBPS package type.
	 */
	private class ContainerParser extends DefaultHandler {
		private String opfPath;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equals("rootfile") && (attributes != null)) {
				if (attributes.getValue("media-type").
						equals("application/oebps-package+xml")) {
					opfPath = attributes.getValue("full-path");
				}
			}
		}
		
		public String getOpfPath() {
			// The full-path attribute is relative to the extracted EPUB root, so it is appended to
			// epubDir.
			return epubDir.getPath() + "/" + opfPath;
		}
		
		public String getOpfDir() {
			// Drops the last path segment, e.g. .../epub/OEBPS/content.opf gives .../epub/OEBPS,
			// which OpfParser uses to resolve hrefs.
			return getOpfPath().substring(0, getOpfPath().lastIndexOf("/"));
		}
	}
	
	/**
	 * Must run before any method that touches the directories or status: it names the issue
	 * directory after date and creates it with its four subfolders. mkdir is not recursive, so the
	 * issues directory must already exist; an existing folder is left as it is.
	 */
	public void init(Context context) {
		issueDir = new File(ProdManager.getInstance().getIssuesDir() +
				"/" + date);
		issueDir.mkdir();
		
		epubDir = new File(issueDir.getPath() + "/epub");
		epubDir.mkdir();
		
		artPrevDir = new File(issueDir.getPath() + "/artprev");
		artPrevDir.mkdir();
		
		pagePrevDir = new File(issueDir.getPath() + "/pageprev");
		pagePrevDir.mkdir();
		
		issuePrevDir = new File(issueDir.getPath() + "/issueprev");
		issuePrevDir.mkdir();
		
		resources = context.getResources();
		
		// The starting status reads isSubscribed and the files database as they are at this
		// moment.
		currentStatus = computeDefaultStatus();
	}
	
	/**
	 * Takes one route by what is already on hand; each success path sets ready before the caller's
	 * listener gets onFinished.
	 */
	public void getIssueAsync(final WebView wvRender, final TaskListener listener) {
		if (ready) {
			if (listener != null) {
				listener.onFinished();
			}
		}
		else if (FilesDatabase.getInstance().getZipFileOk(this)) {
			processEPubAsync(wvRender, new TaskListener(listener) {
				public void onFinished() {
					ready = true;
					super.onFinished();
				}
			});
		}
		else if (FilesDatabase.getInstance().getPdfFileOk(this)) {
			processPdfAsync(new TaskListener(listener) {
				public void onFinished() {
					ready = true;
					super.onFinished();
				}
			});
		}
		else if (Utils.hasConnection(wvRender.getContext())) {
			progress = 0;
			notifyStatusChanged(IssueStatus.stDownloading);
			loadIssueChangesAsync(new TaskListener(listener) {
				public void onFinished() {
					processIssueChangesAsync(new TaskListener(this) {
						public void onFinished() {
							if ((icParser.getEpubUrl() == null) &&
									(icParser.getPdfUrl() == null)) {
								super.onError(Consts.ERROR_NO_CONTENT, getResources().getString(
										R.string.error_no_content));
							}
							else {
								loadDataFileAsync(new TaskListener(this) {
									public void onFinished() {
										switch (format) {
										case fmtEPub:
											processEPubAsync(wvRender,
													new TaskListener(this) {
												public void onFinished() {
													ready = true;
													if (listener != null) {
														listener.onFinished();
													}
												}
											});
											break;
										case fmtPdf:
											// Page previews left from earlier content are removed
											// before the new PDF is opened.
											deletePagePrev();
											processPdfAsync(new TaskListener(this) {
												public void onFinished() {
													ready = true;
													if (listener != null) {
														listener.onFinished();
													}
												}
											});
											break;
										}
									}
								});
							}
						}
					});
				}
				@Override
				public void onError(int code, String msg) {
					// Errors reported to this listener put the status back to its computed default
					// before the caller hears of them.
					notifyStatusChanged(IssueStatus.stDefault);
					super.onError(code, msg);
				}
			});
		}
		else if (listener != null) {
			listener.onError(Consts.ERROR_NO_NETWORK, wvRender.getContext().getString(
					R.string.error_no_network));
		}
	}
	
	/**
	 * Queues a GET of icUrl into the issue-changes path on the shared load queue and keeps the
	 * task so cancelLoading can stop it.
	 */
	public void loadIssueChangesAsync(final TaskListener listener) {
		FileLoadTask task = new FileLoadTask(Consts.METHOD_GET, icUrl, getIssueChangesPath(),
				null, true);
		task.setFileLoadTaskListener(new TaskListener(listener) {
			@Override
			public void onFinished() {
				issueChangesLoadingTask = null;
				super.onFinished();
			}
			@Override
			public void onError(int code, String msg) {
				issueChangesLoadingTask = null;
				// The original code and message are replaced by ERROR_ISSUE_CHANGES and the connect error
				// text.
				super.onError(Consts.ERROR_ISSUE_CHANGES, resources.getString(
						R.string.error_connect));
			}
			@Override
			public void onCanceled() {
				issueChangesLoadingTask = null;
				// Cancelling resets progress and status and tells the list listeners before the
				// caller's listener.
				notifyCanceled();
				super.onCanceled();
			}
		});
		AsyncTaskQueue.getLoadInstance().addTask(task, false);
		issueChangesLoadingTask = task;
	}

	/**
	 * Parses the downloaded issue-changes file on a background thread and picks the format: EPUB
	 * wins when both URLs are present, PDF is used otherwise, and a file with neither fails.
	 */
	public void processIssueChangesAsync(final TaskListener listener) {
		(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result;
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// External entities are turned off so the parsed file cannot pull in outside
					// content.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser = factory.newSAXParser();
					icParser = new IcParser();
					parser.parse(new File(getIssueChangesPath()), icParser);
					if (icParser.getEpubUrl() != null) {
						format = Format.fmtEPub;
						result = true;
					}
					else if (icParser.getPdfUrl() != null) {
						format = Format.fmtPdf;
						result = true;
					}
					else {
						result = false;
					}
				} catch (ParserConfigurationException e) {
					result = false;
				} catch (SAXException e) {
					result = false;
				} catch (IOException e) {
					result = false;
				} catch (NumberFormatException e) {
					result = false;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread; every kind of failure gives the same
				// issue-change error to the listener.
				if (listener != null) {
					if (result) {
						listener.onFinished();
					}
					else {
						listener.onError(Consts.ERROR_ISSUE_CHANGES_FILE, resources.getString(
								R.string.error_issue_change) + "\n" +
								resources.getString(R.string.server_bad_answer));
					}
				}
			}
		}).execute();
	}

	/**
	 * Downloads the data file for the format chosen earlier, using the size from the issue-changes
	 * file as the progress maximum; processIssueChangesAsync must have succeeded first so format
	 * and icParser are set.
	 */
	public void loadDataFileAsync(final TaskListener listener) {
		String url = null, path = null;
		int size = 0;
		switch (format) {
		case fmtEPub:
			url = icParser.getEpubUrl();
			path = getEPubPath();
			size = icParser.getEpubSize();
			break;
		case fmtPdf:
			url = icParser.getPdfUrl();
			path = getPdfPath();
			size = icParser.getPdfSize();
			break;
		}
		
		// path stays null only when format matched neither case, and then the listener finishes at
		// once with no download.
		if (path != null) {
			FileLoadTask task = new FileLoadTask(Consts.METHOD_GET, url, path, null,
					true);
			task.setMaxProgress(size);
			task.setFileLoadTaskListener(new TaskListener(listener) {
				@Override
				public void onFinished() {
					switch (format) {
					case fmtEPub:
						// Records the file as good in the files database, which getIssueAsync and
						// computeDefaultStatus check later.
						FilesDatabase.getInstance().setZipFileOk(IssueManager.this, true);
						notifyProgress(100);
						break;
					case fmtPdf:
						FilesDatabase.getInstance().setPdfFileOk(IssueManager.this, true);
						notifyProgress(100);
						break;
					}
					dataFileLoadingTask = null;
					super.onFinished();
				}
				@Override
				public void onProgress(int progress, int max) {
					// The long product keeps the percent from overflowing int: 30,000,000 of
					// 60,000,000 gives 3,000,000,000 / 60,000,000 = 50, where an int product would
					// exceed 2,147,483,647.
					notifyProgress((int) (progress * 100L / max));
					super.onProgress(progress, max);
				}
				@Override
				public void onError(int code, String msg) {
					dataFileLoadingTask = null;
					super.onError(Consts.ERROR_DATA, getResources().getString(
							R.string.error_connect));
				}
				@Override
				public void onCanceled() {
					dataFileLoadingTask = null;
					notifyCanceled();
					super.onCanceled();
				}
			});
			AsyncTaskQueue.getLoadInstance().addTask(task, false);
			dataFileLoadingTask = task;
		}
		else {
			if (listener != null) {
				listener.onFinished();
			}
		}
	}
	
	/**
	 * In the getIssueAsync chain the two fields are not set together, because the data download
	 * starts only after the issue-changes task has finished and cleared its field.
	 */
	public void cancelLoading() {
		if (issueChangesLoadingTask != null) {
			issueChangesLoadingTask.cancel();
		}
		else if (dataFileLoadingTask != null) {
			dataFileLoadingTask.cancel();
		}
	}

	/**
	 * Sizes thumbnails to the render view, then on a background thread either unpacks and parses
	 * the EPUB or, when the files database already has its articles, takes them from there;
	 * indexList is then rebuilt as 0 to n-1 over the articles.
	 */
	public void processEPubAsync(final WebView wvRender, final TaskListener listener) {
		format = Format.fmtEPub;
		thumbs.setSize(new PointF(wvRender.getWidth(), wvRender.getHeight()));
		(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result;
				if (!FilesDatabase.getInstance().hasArts(IssueManager.this)) {
					// Article previews from earlier content are removed before a fresh extraction.
					deleteArtPrev();
					if (Utils.extractZip(getEPubPath(), epubDir.getPath())) {
						try {
							// Order matters: parseOpf reads the OPF path that parseContainer
							// found.
							parseContainer();
							parseOpf();
							artList = opfParser.getArtList();
							hasCover = opfParser.hasCover();
							FilesDatabase.getInstance().setArts(IssueManager.this);
							result = true;
						} catch (ParserConfigurationException e) {
							// Parse failures return false directly; onPostExecute turns that into
							// a data-file error.
							return false;
						} catch (SAXException e) {
							return false;
						} catch (IOException e) {
							return false;
						}
					}
					else {
						return false;
					}
				}
				else {
					FilesDatabase.getInstance().getArts(IssueManager.this);
					result = true;
				}
				indexList.clear();
				for (int i = 0; i < artList.size(); i++) {
					indexList.add(i);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					if (result) {
						listener.onFinished();
					}
					else {
						listener.onError(Consts.ERROR_DATA_FILE, getResources().getString(
								R.string.error_data_file));
					}
				}
			}
		}).execute();
	}
	
	/**
	 * Renews the PDF render queue, then opens the PDF on it and fills indexList with one entry per
	 * page.
	 */
	public void processPdfAsync(final TaskListener listener) {
		format = Format.fmtPdf;
		QueueAsyncTask task = new QueueAsyncTask() {
			@Override
			protected Void doInBackground(Void... params) {
				pdfDoc = new PdfDocument(getPdfPath(), null);
				int pageCount = pdfDoc.getPageCount();
				indexList.clear();
				for (int i = 0; i < pageCount; i++) {
					indexList.add(i);
				}
				// All thumbnails take the size of page 0.
				thumbs.setSize(pdfDoc.getPageSize(0));
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				super.onPostExecute(result);
			}
		};
		AsyncTaskQueue.getPdfRenderInstance().renew();
		AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
	}

	public void loadPreviewAsync(TaskListener listener) {
		prevData.getPreviewAsync(listener);
	}
	
	private String getIssueChangesPath() {
		return issueDir.getPath() + "/" + icName;
	}
	
	private String getEPubPath() {
		return issueDir.getPath() + "/" + epubName;
	}
	
	private String getPdfPath() {
		return issueDir.getPath() + "/" + pdfName;
	}
	
	/**
	 * Reads META-INF/container.xml from the extracted EPUB and keeps its parser, whose OPF path
	 * parseOpf and OpfParser use.
	 */
	private void parseContainer() throws ParserConfigurationException,
			SAXException, IOException {
		String path = epubDir.getPath() + "/META-INF/container.xml";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		containerParser = new ContainerParser();
		parser.parse(new File(path), containerParser);
	}
	
	private void parseOpf() throws ParserConfigurationException,
		SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		opfParser = new OpfParser();
		parser.parse(new File(containerParser.getOpfPath()), opfParser);
	}

	/**
	 * Releases loaded content: empties the article and index lists, closes the PDF and clears
	 * ready, so the next getIssueAsync processes the stored files again; downloaded files stay on
	 * disk.
	 */
	public void clear() {
		artList.clear();
		if (pdfDoc != null) {
			pdfDoc.close();
			pdfDoc = null;
		}
		indexList.clear();
		ready = false;
	}

	public void deleteArtPrev() {
		Utils.deleteDir(artPrevDir, true);
	}
	
	public void deletePagePrev() {
		Utils.deleteDir(pagePrevDir, true);
	}
	
	/**
	 * Removes the issue's downloaded and generated content in the background: the four subfolders,
	 * every plain file in the issue directory except the preview file, then the issue's
	 * files-database entry; the status is then recomputed on the UI thread.
	 */
	public void deleteAsync(final TaskListener listener) {
		(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Utils.deleteDir(epubDir, true);
				Utils.deleteDir(artPrevDir, true);
				Utils.deleteDir(pagePrevDir, true);
				Utils.deleteDir(issuePrevDir, true);
				File[] files = issueDir.listFiles();
				for (File f : files) {
					// Only plain files are deleted here, and the issue preview keeps its file.
					if (f.isFile() && !f.getPath().equals(prevData.getPath())) {
						f.delete();
					}
				}
				FilesDatabase.getInstance().deleteIssue(IssueManager.this);
				return null;
			}
				
			@Override
			protected void onPostExecute(Void result) {
				update = false;
				ready = false;
				// The default status is recomputed from the files database after this issue's
				// entry was deleted.
				notifyStatusChanged(IssueStatus.stDefault);
				if (listener != null) {
					listener.onFinished();
				}
			}
		}).execute();
	}

	
	public ArrayList<ArtData> getArtList() {
		return artList;
	}
	
	public int getArtCount() {
		return artList.size();
	}

	/**
	 * Uses the modification time of the extracted EPUB's META-INF folder, falls back to the PDF
	 * file, and returns an empty string when neither exists.
	 */
	public String getDateFromFile() {
		String result;
		File metaDir = new File(epubDir + "/META-INF");
		if (metaDir.exists()) {
			result = Utils.dateToUTC(new Date(metaDir.lastModified()));
		}
		else {
			File pdfFile = new File(getPdfPath());
			if (pdfFile.exists()) {
				result = Utils.dateToUTC(new Date(pdfFile.lastModified()));
			}
			else {
				result = "";
			}
		}
		return result;
	}
	
	/**
	 * Posts the change to ProdManager's handler so the flag update and status recompute run on
	 * that handler's thread, in order with other posted work.
	 */
	public void updateSubscribed(final boolean isSubscribed) {
		ProdManager.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				IssueManager.this.isSubscribed = isSubscribed;
				notifyStatusChanged(IssueStatus.stDefault);
			}
		});
	}
	
	/**
	 * Ready when either content file is recorded as good; otherwise purchased or not purchased by
	 * isSubscribed.
	 */
	private IssueStatus computeDefaultStatus() {
		return (FilesDatabase.getInstance().getZipFileOk(this) ||
				FilesDatabase.getInstance().getPdfFileOk(this)) ?
				IssueStatus.stReady :
					(isSubscribed ? IssueStatus.stPurchased :
						IssueStatus.stNotPurchased);
	}
	
	public IssueStatus getStatus() {
		return currentStatus;
	}
	
	public File getIssueDir() {
		return issueDir;
	}
	
	public File getArtPrevDir() {
		return artPrevDir;
	}
	
	public File getPagePrevDir() {
		return pagePrevDir;
	}

	public File getIssuePrevDir() {
		return issuePrevDir;
	}
	
	@Override
	public String toString() {
		return String.format("IssueManager[%s]", date);
	}

	public PdfDocument getDocument() {
		return pdfDoc;
	}
	
	public ArrayList<Integer> getIndexList() {
		return indexList;
	}
	
	public Format getFormat() {
		return format;
	}
	
	public Resources getResources() {
		return resources;
	}
	
	public ThumbManager getThumbs() {
		return thumbs;
	}
	
	public IssuePrevData getPrevData() {
		return prevData;
	}
	
	public IssueListProvider getListProvider() {
		return listProvider;
	}
	
	/**
	 * Every status other than downloading reads as preparing.
	 */
	public String getPhase() {
		return getResources().getString((currentStatus == IssueStatus.stDownloading) ?
				R.string.phaseDownloading : R.string.phasePreparing);
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void addListener(IssueListDataListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IssueListDataListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * stDefault is never stored: it is replaced by the computed status. Listeners and ProdManager
	 * hear only of real changes, e.g. setting stReady while already stReady does nothing.
	 */
	public void notifyStatusChanged(IssueStatus newStatus) {
		if (newStatus == IssueStatus.stDefault) {
			newStatus = computeDefaultStatus();
		}
		if (newStatus != currentStatus) {
			currentStatus = newStatus;
			for (IssueListDataListener listener : listeners) {
				listener.onStatusChanged();
			}
			ProdManager.getInstance().notifyStatusChanged(this, currentStatus);
		}
	}
	
	/**
	 * Only a changed percent notifies, so repeated callbacks with the same rounded value stay
	 * silent.
	 */
	public void notifyProgress(int percent) {
		if (percent != progress) {
			progress = percent;
			for (IssueListDataListener listener : listeners) {
				listener.onProgressChanged();
			}
		}
	}
	
	/**
	 * Progress is reset to zero before the status recompute, so listeners reading it in either
	 * callback see 0.
	 */
	private void notifyCanceled() {
		progress = 0;
		notifyStatusChanged(IssueStatus.stDefault);
		for (IssueListDataListener listener : listeners) {
			listener.onCanceled();
		}
	}
	
}
