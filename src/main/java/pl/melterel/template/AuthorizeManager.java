/*
 * Runs login and logout against web services in two stages. First a queued download POSTs the form
 * and saves the server's XML reply to a file in a tmp folder. Then an AsyncTask parses that file
 * with SAX off the main thread and reports back on the main thread. The shared instance needs init
 * before either call, because the file paths and error texts depend on it. The listener gets one
 * of three outcomes: a failed download, an unreadable reply, or the server's verdict read from the
 * lg and i elements.
 */
package pl.melterel.template;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Menedżer autoryzacji
 */
public class AuthorizeManager {

    // TAG : String - Stała identyfikująca klasę w logu
    private static final String TAG = "AuthorizeManager";

    // manager : AuthorizeManager - Instancja klasy Singleton
    private static AuthorizeManager manager;

    // context : Context - Kontekst aplikacji
    private Context context;

    // tmpDir : File - Katalog plików tymczasowych
    private File tmpDir;

    /**
     * {@inheritDoc}
     */
    private AuthorizeManager() {}

    /**
     * Wybranie instancji
     */
    public static AuthorizeManager getInstance() {
        // The instance is created on first use; clear drops it, so the next getInstance returns a
        // fresh manager that needs init again.
        if(manager == null) {
            manager = new AuthorizeManager();
        }
        return manager;
    }

    /**
     * Czyszczenie menedżera
     */
    public static void clear() {
        manager = null;
    }

    /**
     * Ścieżka pliku danych autoryzacji
     */
    private String getAuthorizePath() {
        // Reads tmpDir, so init must have run first; the name is fixed, so each login reply
        // overwrites the previous one.
        return tmpDir.getPath() + "/authorizeAsync.xml";
    }

    /**
     * Ścieżka pliku danych dezautoryzacji
     */
    private String getDeAuthorizePath() {
        return tmpDir.getPath() + "/deAuthorizeAsync.xml";
    }

    /**
     * Inicjalizacja menedżera
     * @param applicationContext Kontekst aplikacji
     */
    public void init(Context applicationContext) {
        // Storing the application context ties this instance to the application lifetime rather
        // than to the caller's screen.
        context = applicationContext.getApplicationContext();

        tmpDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/tmp");
        // mkdir creates only the last path segment; an existing folder is simply reused.
        tmpDir.mkdir();
    }

    /**
     * Uruchomienie autoryzacji w usługach WWW
     * @param email Nazwa użytkownika
     * @param pass Hasło
     * @param listener Obserwator procesu autoryzacji
     */
    public void authorizeAsync(final String email, String pass, final TaskListener listener) {
        // The credentials are sent as a URL-encoded form body with the fields email and password,
        // encoded as UTF-8.
        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("email", email));
        post.add(new BasicNameValuePair("password", pass));

        try {
            FileLoadTask authTask = new FileLoadTask(Consts.METHOD_POST, ProdManager.getInstance().getAuthorizeUrl(), getAuthorizePath(), new UrlEncodedFormEntity(post, "UTF-8"), true);
            // A finished download moves on to parsing; any download error is replaced by
            // ERROR_AUTHORIZE and the generic connection text, so the caller never sees the
            // transport's own code or description.
            authTask.setFileLoadTaskListener(new TaskListener(listener) {
                public void onFinished() {
                    processAuthorizeAsync(email, listener);
                }
                public void onError(int errorCode, String desc) {
                    String errorDesc = context.getString(R.string.error_connect);
                    super.onError(Consts.ERROR_AUTHORIZE, errorDesc);
                }
            });
            // Parsing starts only from the onFinished callback above, once the reply file has been
            // written.
            AsyncTaskQueue.getLoadInstance().addTask(authTask, false);
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * Przetwarzanie danych autoryzacji w usługach WWW
     * @param email Nazwa użytkownika
     * @param listener Obserwator procesu autoryzacji
     */
    private void processAuthorizeAsync(final String email, final TaskListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            // Written in doInBackground and read in onPostExecute on the main thread.
            private volatile AuthorizeParser authorizeParser;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ok;
                try {
                    // Any configuration, XML or file error becomes false instead of propagating,
                    // and onPostExecute reports it as a bad server answer.
                    SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                    authorizeParser = new AuthorizeParser();
                    saxParser.parse(new File(getAuthorizePath()), authorizeParser);
                    ok = true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    ok = false;
                }
                return ok;
            }
            @Override
            protected void onPostExecute(Boolean parseSuccess) {
                // The short-circuit matters: if newSAXParser fails, authorizeParser is still null
                // and must not be read. The email is stored even when no listener was given.
                if(parseSuccess && authorizeParser.getOK()) {
                    AppPref.getInstance().setEmail(email);
                }

                if(listener != null) {
                    // Example: a reply with lg 1 calls onFinished; lg 0 with an i text gives
                    // ERROR_AUTHORIZE with the login error line, a newline and that text; an
                    // unparsable file gives ERROR_AUTHORIZE_FILE.
                    if (parseSuccess) {
                        if (authorizeParser.getOK()) {
                            listener.onFinished();
                        } else {
                            String desc = context.getString(R.string.error_authorize) + "\n" + authorizeParser.getMessage();
                            listener.onError(Consts.ERROR_AUTHORIZE, desc);
                        }
                    } else {
                        String desc = context.getString(R.string.error_authorize) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_AUTHORIZE_FILE, desc);
                    }
                }
            }
        }.execute();
    }

    /**
     * Uruchomienie dezautoryzacji w usługach WWW
     * @param email Nazwa użytkownika
     * @param listener Obserwator procesu autoryzacji
     */
    public void deAuthorizeAsync(String email, final TaskListener listener) {
        // Logout sends only the email and follows the same two stages as login, with its own file
        // and error codes.
        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("email", email));

        try {
            FileLoadTask deAuthTask = new FileLoadTask(Consts.METHOD_POST, ProdManager.getInstance().getDeAuthorizeUrl(), getDeAuthorizePath(), new UrlEncodedFormEntity(post, "UTF-8"), true);
            deAuthTask.setFileLoadTaskListener(new TaskListener(listener) {
                public void onFinished() {
                    processDeAuthorizeAsync(listener);
                }
                public void onError(int errorCode, String desc) {
                    String errorDesc = context.getString(R.string.error_connect);
                    super.onError(Consts.ERROR_DEAUTHORIZE, errorDesc);
                }
            });
            AsyncTaskQueue.getLoadInstance().addTask(deAuthTask, false);
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * Przetwarzanie danych dezautoryzacji w usługach WWW
     * @param listener Obserwator procesu dezautoryzacji
     */
    private void processDeAuthorizeAsync(final TaskListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            private volatile DeAuthorizeParser deAuthorizeParser;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ok;
                try {
                    SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                    deAuthorizeParser = new DeAuthorizeParser();
                    saxParser.parse(new File(getDeAuthorizePath()), deAuthorizeParser);
                    ok = true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    ok = false;
                }
                return ok;
            }
            @Override
            protected void onPostExecute(Boolean parseSuccess) {
                if(parseSuccess && deAuthorizeParser.getOK()) {
                    // A confirmed logout stores an empty email, which AuthorizeDialog's onShow
                    // treats as no stored user.
                    AppPref.getInstance().setEmail("");
                }

                if (listener != null) {
                    if (parseSuccess) {
                        if (deAuthorizeParser.getOK()) {
                            listener.onFinished();
                        } else {
                            String desc = context.getString(R.string.error_deauthorize) + "\n" + deAuthorizeParser.getMessage();
                            listener.onError(Consts.ERROR_DEAUTHORIZE, desc);
                        }
                    } else {
                        String desc = context.getString(R.string.error_deauthorize) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_DEAUTHORIZE_FILE, desc);
                    }
                }
            }
        }.execute();
    }

    /**
     * Bazowy parser danych autoryzacji w usługach WWW
     */
    private class AuthorizeParser extends DefaultHandler {

        // valBuild : StringBuilder - Budowniczy wartości
        protected StringBuilder valBuild;

        // OK : boolean - Stan poprawności wykonania zapytania do usług WWW
        protected boolean OK;

        // message : String - Wiadomość zwrotna parsera
        protected String message;

        /**
         * {@inheritDoc}
         */
        public AuthorizeParser() {
            // One builder is reused for every element during a single parse.
            super();
            // VALUE_SIZE is only an initial capacity. The builder grows for longer values.
            valBuild = new StringBuilder(Consts.VALUE_SIZE);
        }

        /**
         * Zewnętrzne encje nie są wczytywane
         */
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Every external entity resolves to empty input, so a DOCTYPE reference never makes
            // the parser read a file or the network.
            return new InputSource(new StringReader(""));
        }

        /**
         * {@inheritDoc}
         */
        public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
            // Starting any element empties the buffer, so a value is the text gathered since the
            // most recent element start.
            valBuild.setLength(0);
        }

        /**
         * {@inheritDoc}
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            // One text node may arrive in several chunks, so chunks are appended rather than
            // assigned.
            valBuild.append(ch, start, length);
        }

        /**
         * {@inheritDoc}
         */
        public void endElement(String uri, String name, String qName) throws SAXException {
            // Example: <lg> 1 </lg> trims to "1" and sets OK true; any other value, including an
            // empty one, sets it false. Other element names are ignored, and a reply without lg
            // leaves OK false.
            String val = valBuild.toString().trim();

            switch(qName) {
                case "lg": OK = val.equals("1"); break;
                case "i": message = val; break;
            }
        }

        /**
         * Zwrotny stan poprawności wykonania zapytania do usług WWW
         */
        public boolean getOK() {
            // False until an lg element equal to "1" has been parsed.
            return OK;
        }

        /**
         * Zwrotna wiadomość parsera
         */
        public String getMessage() {
            // Null when the reply has no i element.
            return message;
        }
    }

    /**
     * Parser danych dezutoryzacji usług WWW
     */
    private class DeAuthorizeParser extends AuthorizeParser {

        /**
         * {@inheritDoc}
         */
        public void endElement(String uri, String name, String qName) throws SAXException {
            // Same buffering as the parent, but the check is inverted: only lg equal to "0" counts
            // as success, and "1" or any other value as failure.
            String val = valBuild.toString().trim();

            switch(qName) {
                case "lg": OK = val.equals("0"); break;
                case "i": message = val; break;
            }
        }
    }
}
