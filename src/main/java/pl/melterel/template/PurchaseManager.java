/*
 * Runs the app's Google Play purchases: each buy or restore first downloads a check document from
 * the product server, and any purchase the billing client reports is sent back to the server for
 * verification. buyIssueAsync, buySubsAsync and restorePurchaseAsync connect through
 * ensureConnected and then call doCheckAsync, which saves the reply to check.xml.
 * processCheckAsync parses that file and keeps its token in lastToken. A purchase then starts the
 * billing flow, and its outcome arrives in onPurchasesUpdated, which verifies it through
 * doVerifyAsync. A restore verifies the already owned purchases at once. init must run before any
 * other call, because it sets the context, the temp folder and the billing client.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// ------------------------------------------------------
public class PurchaseManager implements PurchasesUpdatedListener {

	/**
	 * Single shared instance, created lazily by getInstance and dropped by clear.
	 */
	private static PurchaseManager
		manager;

	public static PurchaseManager getInstance() {
		if (manager == null)
			manager = new PurchaseManager();
		return manager;
	}

	/**
	 * The connection is ended before the reference is dropped. The next getInstance then builds a
	 * fresh manager, which needs init again.
	 */
	public static void clear() {
		if (manager != null) {
			manager.clearManager();
			manager = null;
		}
	}

	private final static String
		TAG = "PurchaseManager";

	/**
	 * Joins several receipts, signatures or items into one string. The server can split them back
	 * apart by this marker.
	 */
	private final static String 
		itemSeparator = "#$#$#";

	private BillingClient
		client;

	private boolean
		connected;

	private Context
		context;

	private File
		tmpDir;

	/**
	 * Token from the most recent parsed check reply. onPurchasesUpdated sends it as "seqtok" with
	 * the purchases that follow that check.
	 */
	private String
		lastToken;

	/**
	 * Set by the buy and restore entry points before each check. It picks the busy title in
	 * doCheckAsync and the branch taken in processCheckAsync.
	 */
	private boolean
		restoringPurchase;

	/**
	 * Held weakly, so the caller must keep its own reference to the listener or the result
	 * callbacks are silently dropped.
	 */
	private WeakReference<PurchasesResultListener>
		purchasesResultListener;

	/**
	 * Keeps the application context rather than the caller's, so no activity is held. The billing
	 * connection is not opened here; setup or ensureConnected opens it later.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		tmpDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/tmp");
		// The result is ignored: an existing folder is fine, since only the two reply files inside
		// it are used.
		tmpDir.mkdir();
		// Registering this object as listener routes every purchase result from the billing client
		// into onPurchasesUpdated.
		client = BillingClient.newBuilder(context).setListener(this).build();
	}

	public void setPurchasesUpdatedListener(PurchasesResultListener listener) {
		purchasesResultListener = new WeakReference<>(listener);
	}

	@Override
	public void onPurchasesUpdated(final int responseCode, @Nullable final List<Purchase> purchases) {
		// Only an OK code with a list is handled. Any other code, including a user cancel, reaches
		// no listener here.
		if(responseCode == BillingClient.BillingResponse.OK && purchases != null) {
			// The purchases are checked against lastToken, the token from the check that came
			// before this purchase. Errors are not ignored, so a failed verification reaches
			// onPurchasesError.
			doVerifyAsync(getReceiptString(purchases), getSignatureString(purchases), lastToken, false, new TaskListener(){
				@Override
				public void onFinished() {
					if(purchasesResultListener != null && purchasesResultListener.get() != null)
						purchasesResultListener.get().onPurchasesFinished(responseCode, purchases);
				}

				@Override
				public void onError(int code, String msg) {
					if(purchasesResultListener != null && purchasesResultListener.get() != null)
						purchasesResultListener.get().onPurchasesError(code, msg);
				}
			});
		}
	}

	/**
	 * Opens the billing connection and reports the outcome asynchronously: onFinished on OK,
	 * otherwise error 26 with a text that describes the response code.
	 */
	public void setup(final TaskListener listener) {
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
				// The flag follows the latest setup result, so ensureConnected reconnects after a
				// failed setup.
				connected = billingResponseCode == BillingClient.BillingResponse.OK;
				if(listener != null) {
					if(connected)
						listener.onFinished();
					else
						listener.onError(26, BillingResponseDesc.getDesc(context, billingResponseCode));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A service disconnect clears the flag, so the next ensureConnected call starts a
				// new setup.
				connected = false;
			}
		});
	}

	private void clearManager() {
		if (connected) {
			client.endConnection();
			connected = false;
		}
		// After this the manager cannot reach billing until init builds a new client.
		client = null;
	}

	private String getCheckPath() {
		return tmpDir.getPath() + "/check.xml";
	}

	private String getVerifyPath() {
		return tmpDir.getPath() + "/verify.xml";
	}

	// --------------------------------------------------

	private void doPurchaseAsync(Activity activity, String productId, String type, String token, final TaskListener listener) {
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setSku(productId)
				.setType(type)
				.build();
		// The returned code only tells whether the purchase screen could be shown. OK means the
		// flow started, and the purchase itself is reported later through onPurchasesUpdated.
		@BillingClient.BillingResponse int responseCode = client.launchBillingFlow(activity, params);
		if(listener != null) {
			switch(responseCode) {
				case BillingClient.BillingResponse.OK:
					listener.onFinished();
					break;
				case BillingClient.BillingResponse.USER_CANCELED:
					listener.onCanceled();
					break;
				default:
					listener.onError(23, BillingResponseDesc.getDesc(context, responseCode));
			}
		}
	}

	/**
	 * Parses verify.xml on a background thread and reports to the listener on the main thread.
	 */
	private void processVerifyAsync(final boolean ignoreErrors, final TaskListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			private volatile VerifyParser verifyParser;

			@Override
			protected Boolean doInBackground(Void ... params) {
				try {
					SAXParser sax = SAXParserFactory.newInstance().newSAXParser();
					verifyParser = new VerifyParser();
					sax.parse(new File(getVerifyPath()), verifyParser);
				} catch (ParserConfigurationException | SAXException | IOException e) {
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					if (result) {
						// A res value of 0 means success. With ignoreErrors set, any parsed reply
						// counts as finished. A reply without a res element leaves the result at
						// 0.
						if (verifyParser.getResult() == 0 || ignoreErrors)
							listener.onFinished();
						else {
							String text = context.getString(R.string.error_verify_failure);
							listener.onError(22, text);
						}
					}
					else {
						String text = context.getString(R.string.error_verify) + "\n" +
								context.getString(R.string.server_bad_answer);
						listener.onError(22, text);
					}
				}
			}
		}.execute();
	}

	/**
	 * Posts the receipts, signatures and token as a UTF-8 form to the verify URL. The reply is
	 * stored in verify.xml and then handed to processVerifyAsync.
	 */
	private void doVerifyAsync(String receipt, String signature, String token, final boolean ignoreErrors, final TaskListener listener) {
		ArrayList<NameValuePair> pairs = new ArrayList<>();
		pairs.add(new BasicNameValuePair("receipt", receipt));
		pairs.add(new BasicNameValuePair("signature", signature));
		pairs.add(new BasicNameValuePair("seqtok", token));
		try {
			FileLoadTask task = new FileLoadTask("POST", ProdManager.getInstance().getVerifyPurchaseUrl(),
					getVerifyPath(), new UrlEncodedFormEntity(pairs, "UTF-8"), true);
			task.setFileLoadTaskListener(new TaskListener(listener) {
				@Override
				public void onFinished() {
					processVerifyAsync(ignoreErrors, listener);
				}

				@Override
				public void onError(int code, String msg) {
					// When errors are ignored, a failed download still ends as onFinished, so a
					// restore with nothing to verify never fails on the network.
					if (ignoreErrors) {
						if (listener != null)
							listener.onFinished();
					}
					else {
						String text = context.getString(R.string.error_connect);
						super.onError(22, text);
					}
				}
			});
			// Queued on the shared load queue rather than started directly, so it runs in turn
			// with the other downloads.
			AsyncTaskQueue.getLoadInstance().addTask(task, false);
		} catch (UnsupportedEncodingException e) {
			Utils.Busy.hide();
		}
	}

	// --------------------------------------------------

	private void processCheckAsync(final String productId, final String type,
								   final Activity activity, final TaskListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			private volatile CheckParser checkParser;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					SAXParser sax = SAXParserFactory.newInstance().newSAXParser();
					checkParser = new CheckParser();
					sax.parse(new File(getCheckPath()), checkParser);
				} catch (ParserConfigurationException | SAXException | IOException e) {
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// The token is kept in both branches. A later onPurchasesUpdated needs it for
					// the purchase flow, and the restore branch also passes it on directly.
					lastToken = checkParser.getToken();
					// In restore mode the check's res code is not consulted; owned purchases are
					// gathered instead.
					if (restoringPurchase) {
						List<Purchase> purchasesList = new ArrayList<>();
						// Both product kinds are queried from the client's cache. A kind that
						// answers with a non-OK code just adds nothing, so a restore can go on
						// with a partial or empty list.
						Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
						if(purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
							if(purchasesResult.getPurchasesList() != null)
								purchasesList.addAll(purchasesResult.getPurchasesList());
						}
						purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
						if(purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
							if(purchasesResult.getPurchasesList() != null)
								purchasesList.addAll(purchasesResult.getPurchasesList());
						}
						processPurchases(purchasesList, checkParser.getToken(), listener);
					} else {
						// Only res 0 lets the purchase go ahead. Any other value reports the
						// server's msg text as error 18.
						if(checkParser.getResult() == 0) {
							// The busy indicator is hidden before the purchase screen opens, so it
							// does not stay over the billing screen.
							Utils.Busy.hide();
							doPurchaseAsync(activity, productId, type, checkParser.getToken(), listener);
						} else if (listener != null) {
							listener.onError(18, checkParser.getMessage());
						}
					}
				} else if (listener != null) {
					// check.xml could not be read or parsed.
					listener.onError(19, context.getString(R.string.server_bad_answer));
				}
			}
		}.execute();
	}

	/**
	 * Downloads the check reply for productId into check.xml and then parses it. The caller's
	 * listener is wrapped so the busy indicator is hidden on every outcome.
	 */
	private void doCheckAsync(final String productId, final String type, final Activity activity,
							  boolean showBusy, final TaskListener listener) {
		if(showBusy)
			Utils.Busy.show(activity, context.getString(restoringPurchase ? R.string.busy_title_restore_purchase
					: R.string.busy_title_check_purchase));
		// The product id is URL-encoded, so characters such as spaces or '&' cannot break the
		// query string.
		String url = ProdManager.getInstance().getCheckPurchaseUrl() + "?productId=" + URLEncoder.encode(productId);
		FileLoadTask task = new FileLoadTask("GET", url,
				getCheckPath(), null, true);
		task.setFileLoadTaskListener(new TaskListener(listener) {
			@Override
			public void onFinished() {
				// Both wrapper methods hide the busy indicator before passing the result on, since
				// processCheckAsync can end in either.
				processCheckAsync(productId, type, activity, new TaskListener(listener) {
					@Override
					public void onFinished() {
						Utils.Busy.hide();
						super.onFinished();
					}

					@Override
					public void onError(int code, String msg) {
						Utils.Busy.hide();
						super.onError(code, msg);
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				Utils.Busy.hide();
				String text = context.getString(R.string.error_connect);
				// Every download failure is reported as error 18 with the connect error text, not
				// with the download's own code and message.
				super.onError(18, text);
			}
		});
		AsyncTaskQueue.getLoadInstance().addTask(task, false);
	}

	public void buyIssueAsync(final String productId, final Activity activity, final TaskListener listener) {
		ensureConnected(new TaskListener(listener) {
			@Override
			public void onFinished() {
				// Cleared before the check starts, so a restore that ran earlier cannot send this
				// purchase down the restore branch.
				restoringPurchase = false;
				doCheckAsync(productId, BillingClient.SkuType.INAPP, activity, true, listener);
			}
		});
	}

	public void buySubsAsync(final String productId, final Activity activity, final TaskListener listener) {
		ensureConnected(new TaskListener(listener) {
			@Override
			public void onFinished() {
				restoringPurchase = false;
				doCheckAsync(productId, BillingClient.SkuType.SUBS, activity, true, listener);
			}
		});
	}

	public void restorePurchaseAsync(final Activity activity, final boolean showBusy, final TaskListener listener) {
		ensureConnected(new TaskListener(listener) {
			@Override
			public void onFinished() {
				restoringPurchase = true;
				// A restore has no product of its own, so the check request carries the literal id
				// "nothing". The INAPP type is not used for queries on this path.
				doCheckAsync("nothing", BillingClient.SkuType.INAPP, activity, showBusy, listener);
			}
		});
	}

	/**
	 * Runs listener.onFinished at once when already connected. Otherwise setup calls it after a
	 * successful connection, or calls onError with code 26.
	 */
	private void ensureConnected(TaskListener listener) {
		if (connected) {
			if (listener != null)
				listener.onFinished();
		} else
			setup(listener);
	}

	// --------------------------------------------------

	public void processPurchases(List<Purchase> purchasesList, String token, TaskListener listener) {
		// With purchases, the real receipts are verified and errors are reported. With none, a
		// text about the device and user replaces the receipt, the signature is left empty, and
		// errors are ignored so an empty restore still finishes.
		if (purchasesList.size() > 0)
			doVerifyAsync(getReceiptString(purchasesList), getSignatureString(purchasesList), token, false, listener);
		else
			doVerifyAsync(getEmptyReceiptInfo(), "", token, true, listener);
	}

	/**
	 * Joins the raw purchase JSON in list order. For example, purchases A, B and C give
	 * "A#$#$#B#$#$#C", and an empty list gives "".
	 */
	private String getReceiptString(List<Purchase> purchasesList) {
		StringBuilder res = new StringBuilder();
		if (purchasesList.size() > 0) {
			res.append(purchasesList.get(0).getOriginalJson());
			for (int i = 1; i < purchasesList.size(); i++) {
				res.append(itemSeparator);
				res.append(purchasesList.get(i).getOriginalJson());
			}
		}
		return res.toString();
	}

	/**
	 * Built in the same order as getReceiptString, so the n-th signature belongs to the n-th
	 * receipt.
	 */
	private String getSignatureString(List<Purchase> purchasesList) {
		StringBuilder res = new StringBuilder();
		if (purchasesList.size() > 0) {
			res.append(purchasesList.get(0).getSignature());
			for (int i = 1; i < purchasesList.size(); i++) {
				res.append(itemSeparator);
				res.append(purchasesList.get(i).getSignature());
			}
		}
		return res.toString();
	}

	// --------------------------------------------------

	private String getItemsAsString(ArrayList<String> items) {
		StringBuilder res = new StringBuilder();
		if (items.size() > 0) {
			res.append(items.get(0));
			for (int i = 1; i < items.size(); i++) {
				res.append(itemSeparator);
				res.append(items.get(i));
			}
		}
		return res.toString();
	}

	public void getPricesAsync(final ArrayList<String> skus, final String type, final GetPricesListener listener) {
		ensureConnected(new TaskListener() {
			@Override
			public void onFinished() {
				// The query runs only after the connection is confirmed, because the client is not
				// usable before setup succeeds.
				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
				client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						if(listener != null) {
							// A null list is treated as a failure even with an OK code, and is
							// reported as error 27.
							if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
								listener.onFinished(skuDetailsList);
							else
								listener.onError(27, BillingResponseDesc.getDesc(context, responseCode));
						}
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				// Connection errors are forwarded unchanged, with their own code and message.
				if (listener != null)
					listener.onError(code, msg);
			}
		});
	}

	// --------------------------------------------------

	private void getInfo(StringBuilder text) {
		// Appends one labelled line each for the current time, app name, version, OS release,
		// device and install identifier, then a line for the user.
		text.append("\n" + context.getString(R.string.support_date) +
				": " + new Date().toGMTString());
		text.append("\n" + context.getString(R.string.support_program_name) +
				": " + AppConfig.getAppName());
		text.append("\n" + context.getString(R.string.support_program_version) +
				": " + Utils.getFullVersion(context));
		text.append("\n" + context.getString(R.string.support_system_version) +
				": " + Build.VERSION.RELEASE);
		text.append("\n" + context.getString(R.string.support_device) +
				": " + Build.MANUFACTURER + " " + Build.MODEL);
		text.append("\n" + context.getString(R.string.support_indentifier) +
				": " + AppPref.getInstance().getUdid());
		text.append("\n");
		String email = AppPref.getInstance().getEmail();
		// An empty stored email stands for no login and gives the "not logged in" text instead of
		// the user line.
		text.append(email.equals("") ? context.getString(R.string.support_not_logged_in) :
				context.getString(R.string.support_user) + ": " + email);
	}

	/**
	 * Builds the receipt text sent when a restore finds no purchases: the no_purchases message
	 * followed by the getInfo block.
	 */
	private String getEmptyReceiptInfo() {
		StringBuilder text = new StringBuilder(500);
		text.append(context.getString(R.string.no_purchases));
		getInfo(text);
		return text.toString();
	}

	// --------------------------------------------------

	public String getLastToken() {
		return lastToken;
	}

	// --------------------------------------------------

	private class VerifyParser extends DefaultHandler {

		private StringBuilder
				valBuild;

		private int
				result;

		public VerifyParser() {
			super();
			valBuild = new StringBuilder(300);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			// Each new element clears the buffer, so at endElement it holds only the text seen
			// since the last element opened.
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The SAX parser may deliver one element's text in several pieces, so the pieces are
			// appended rather than assigned.
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals("res"))
				result = Integer.valueOf(valBuild.toString().trim());
		}

		public int getResult() {
			return result;
		}
	}

	// --------------------------------------------------

	private class CheckParser extends DefaultHandler {

		private String
				message,
				token;

		private int
				result;

		private StringBuilder
				valBuild;

		public CheckParser() {
			super();
			valBuild = new StringBuilder(300);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			valBuild.append(ch, start, length);
		}

		/**
		 * Stores the trimmed text of the "res", "msg" and "tok" elements, which give the result
		 * code, the error message and the token. Any other element is skipped. A field whose
		 * element is absent keeps its default, 0 or null.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String value = valBuild.toString().trim();
			switch (qName) {
				case "res":
					result = Integer.valueOf(value);
					break;
				case "msg":
					message = value;
					break;
				case "tok":
					token = value;
					break;
			}
		}

		public int getResult() {
			return result;
		}

		public String getMessage() {
			return message;
		}

		public String getToken() {
			return token;
		}
	}

	// --------------------------------------------------
}
