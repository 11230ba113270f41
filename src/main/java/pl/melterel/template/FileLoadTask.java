/*
 * Downloads one URL with GET or POST into a local file on a background thread and reports
 * progress, success, cancellation or an error message to a TaskListener. onPreExecute must create
 * the Handler before doInBackground runs, because doInBackground uses it to post reconnect
 * requests. All instances share one static cookie store, so session cookies carry from one
 * download to the next. When a short response contains the Consts.DISCONNECTED marker, the task
 * asks ProdManager to reconnect, waits on a lock and downloads again. onPostExecute returns the
 * pooled buffer and picks which listener callback to fire.
 */
package pl.melterel.template;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Klasa do pobierania plików.
 */
class FileLoadTask extends QueueAsyncTask {
	private static final String TAG = "FileLoadTask";
	private static final int bufSize = 65536;
	
	/**
	 * Volatile because these are set on the calling thread and read by doInBackground on a worker
	 * thread.
	 */
	private volatile String url, path, method;
	private volatile boolean secure, canceled, success;
	private volatile HttpEntity content;
	private volatile String errorDescription;
	private volatile TaskListener listener;
	private volatile HttpRequestBase requestBase;
	/**
	 * Total size used for progress; 0 or less turns progress reports off.
	 */
	private volatile int maxProgress;
	private volatile Handler handler;
	private ByteBuffer buf;
	
	/**
	 * Static, so cookies a server sets in one task are sent by every later task.
	 */
	private static CookieStore cookieStore = new BasicCookieStore();
	private static HttpContext localContext = new BasicHttpContext();
	
	private final Object lock = new Object(); 
	/**
	 * Set after each attempt from the start of the saved file; it drives the retry loop.
	 */
	private volatile boolean disconnected = false;
	
	
	private static final int startLength = 20;
	
	static {
		// Binds the shared cookie store to the shared context passed to every execute call.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	
	/**
	 * Konstruktor
	 * @param method Metoda HTTP
	 * @param url Adres URL
	 * @param path Ścieżka docelowa
	 * @param content Zawartość HTTP
	 * @param secure Czy połączenie ma być szyfrowane
	 */
	public FileLoadTask(String method, String url, String path, HttpEntity content, boolean secure) {
		this.method = method;
		this.url = url;
		this.path = path;
		this.content = content;
		this.secure = secure;
	}
	
	public void setFileLoadTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	public void setMaxProgress(int prog) {
		maxProgress = prog;
	}
	
	/* (non-Javadoc)
	 * @see pl.melterel.template.QueueAsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// Handler() binds to the looper of the thread running onPreExecute, so the connect call
		// posted later runs on that thread, not on the worker.
		handler = new Handler();
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		FileOutputStream fos = null;
		
		try {
			
			String requestUrl = url;
			DefaultHttpClient client = new DefaultHttpClient();
			
			if (secure) {
			   	requestUrl = url.replace("http://", "https://");
				SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				HttpParams clientParams = client.getParams();
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sslSocketFactory, 443));
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(clientParams, registry);
				client = new DefaultHttpClient(ccm, clientParams);
			}
	    		
			
	    	// Timeouts are set on the request's own parameters at 306, not on the client.
	    	HttpParams httpParameters = new BasicHttpParams();

	        // Ustawia limit czasowy (timeout) dla nawiązania połączenia
	        int timeoutConnection = 60000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Ustawia limit czasowy (timeout) dla otrzymywania danych
	        int timeoutSocket = 60000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        // Pairs with the Accept-Encoding header at 307: a gzip response entity is swapped for
	        // a decompressing one, so the file gets plain bytes.
	        client.addResponseInterceptor(new HttpResponseInterceptor() {
				
				@Override
				public void process(HttpResponse response,
						HttpContext context)
						throws HttpException, IOException {
					HttpEntity entity = response.getEntity();
	                Header contentEncoding = entity.getContentEncoding();
	                if (contentEncoding != null) {
	                    HeaderElement[] codecs = contentEncoding.getElements();
	                    for (HeaderElement codec : codecs) {
	                        if (codec.getName().equalsIgnoreCase("gzip")) {
	                            response.setEntity(
	                                    new GzipDecompressingEntity(entity));
	                            return;
	                        }
	                    }
	                }
				}
			});
	        
	        
	        
			// The method is compared in upper case, so "get" and "GET" both match; any other value
			// throws and ends up as the error description.
			if (method.toUpperCase().equals(Consts.METHOD_GET))
				requestBase = new HttpGet(requestUrl);
			else if (method.toUpperCase().equals(Consts.METHOD_POST)) {
				requestBase = new HttpPost(requestUrl);
				if (content != null)
					((HttpPost)requestBase).setEntity(content);
			} else
				throw new LoadTaskException("Nieznana metoda: " + method);
			
			
			requestBase.setParams(httpParameters);
			requestBase.setHeader("Accept-Encoding", "gzip");
			
			// Borrowed from a shared pool; onPostExecute puts it back.
			buf = ByteBufferBag.getInstance().getBuffer(bufSize);
			int connCount = 0;
			
			// Each pass downloads once. connCount is raised after the pass, so with CONNECT_COUNT
			// = 3 there are at most 4 requests.
			do {
			
				
				HttpResponse resp = client.execute(requestBase, localContext);
				
				int statusCode = resp.getStatusLine().getStatusCode();
				
				if (statusCode >= 400)
					throw new LoadTaskException(String.format("Server error. Status code: %d", statusCode));
				
				
				ReadableByteChannel rbc = Channels.newChannel(resp.getEntity().getContent());
				
				// Opening the path again on each attempt truncates whatever an earlier attempt
				// wrote.
				fos = new FileOutputStream(path);
				FileChannel fc = fos.getChannel();
				
				
				int dataLen = 0, progress = 0, preProgress = 0;
				// Progress is published about every 1/200 of the total: with maxProgress =
				// 1,000,000 the step is 5,000 bytes. Below 200 the step is 0 and every read is
				// published.
				int progressStep = maxProgress / 200;
				
				
				while(true) {
				
					int len = rbc.read(buf);
					
					if (len == -1)
						break;
					
					// flip exposes the bytes just read for writing; clear then readies the whole
					// buffer for the next read.
					buf.flip();
					fc.write(buf);
					buf.clear();
					
					
					if (maxProgress > 0) {
						progress += len;
						if ((progress - preProgress) >= progressStep) {
							publishProgress(progress, maxProgress);
							preProgress = progress;
						}
					}
					
					dataLen += len;
					
					// Cancellation is checked once per chunk, so a cancel takes effect after the
					// current read finishes.
					if (canceled)
						throw new LoadTaskException("Canceled");
					
				}
					
				fos.close();
				// Set to null so the cleanup at 411 does not close the same stream twice.
				fos = null;
				
				if (dataLen == 0)
					throw new LoadTaskException("Brak danych");
					
					
				// Krótka odpowiedź może oznaczać utratę sesji na serwerze
				if (dataLen <= startLength) {
						
					char[] fileBeg = new char[startLength];
						
					InputStreamReader in = new InputStreamReader(new FileInputStream(path), Charset.forName("UTF-8"));
						
					int i = in.read(fileBeg);
					in.close();
						
					// i is the number of chars actually read, so only the real start of the file
					// is searched for the marker.
					disconnected = (new String(fileBeg, 0, i)).contains(Consts.DISCONNECTED);
				}
				else disconnected = false;
				
				
				// The background thread blocks until something notifies lock. The lock is handed
				// to connect() for that purpose, and it is held from the post to the wait, so a
				// connect that ends at once cannot notify before the wait.
				if (disconnected) {
					synchronized (lock) { 
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								ProdManager.getInstance().connect(lock);
							} 
						});
						
						lock.wait();
					}
				}
				
				// This runs after the wait, so even the last attempt waits for a reconnect before
				// the loop ends.
				connCount++;
				
			} while (disconnected && connCount <= Consts.CONNECT_COUNT);
			
			// Still disconnected after the last allowed attempt, so the download counts as failed.
			if (disconnected)
				throw new LoadTaskException("Nie można połączyć się z serwerem");
			
			success = true;
		} catch (Exception ex) {
			// Every failure, LoadTaskException included, keeps only its message; success stays
			// false.
			errorDescription = ex.getMessage();
		}
		
		// Closes the output file when an exception left it open partway through a download.
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		// values holds bytes written so far and maxProgress, in the order passed at 348.
		if (listener != null)
			listener.onProgress(values[0], values[1]);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void aVoid) {
		
		if (buf != null)
			ByteBufferBag.getInstance().putBuffer(buf);
		
		if (listener != null) {
			// success is checked first, so a cancel that comes after the last chunk still reports
			// onFinished. On cancel or error the partial file is deleted first.
			if (success)
				listener.onFinished();
			else if (canceled) {
				new File(path).delete();
				listener.onCanceled();
			} else {
				new File(path).delete();
				listener.onError(Consts.ERROR_LOAD, errorDescription);
			}
		}
		
		super.onPostExecute(aVoid);
	}

	/* (non-Javadoc)
	 * @see pl.melterel.template.QueueAsyncTask#cancel()
	 */
	@Override
	protected void cancel() {
		// The flag is read by the download loop. If the queue reports this task is not running
		// yet, the listener hears of the cancel at once.
		canceled = true;
		if (!queue.taskIsRunning(this) && listener != null)
			listener.onCanceled();
		super.cancel();
	}
	
	
	/**
	 * Thrown inside doInBackground only to carry a message to the catch at 407.
	 */
	private class LoadTaskException extends Exception {
		
		static final long serialVersionUID = 7771410248830800135L;
		
		public LoadTaskException(String message) {
			super(message);
		}
	}
	
}
