/*
 * Shows a login form that collects a login and, when asked, a password, and passes them to
 * AuthorizeManager for an asynchronous check. showDialog stores the password mode and then calls
 * show, so both onCreate and onShow read it. onCreate builds the views once per instance, so the
 * mode given to the first showDialog call decides which fields and listeners exist. The keyboard
 * action and the login button both lead to login, which checks the input and blocks cancelling
 * while the busy indicator is up. Both result callbacks unblock it again. isLoggedIn turns true
 * only when the request succeeds, just before the dialog dismisses itself.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Okno dialogowe autoryzacji
 */
public class AuthorizeDialog extends Dialog implements View.OnClickListener, DialogInterface.OnShowListener, TextView.OnEditorActionListener {

    // TAG : String - Stała identyfikująca klasę w logu
    private static final String TAG = "AuthorizeDialog";

    // actionLogin : int - Stała identyfikująca akcję logowania
    private final static int actionLogin = 1;

    // edUser : EditText - Pole edycji loginu
    private EditText edUser;

    // edPass : EditText - Pole edycji hasła
    private EditText edPass;

    // labUser : TextView - Napis loginu
    private TextView labUser;

    // btnCancel : Button - Przycisk anulowania logowania
    private Button btnCancel;

    // btnLogin : Button - Przycisk logowania
    private Button btnLogin;

    // labTitle : TextView - Tytuł okna
    private TextView labTitle;

    // btnResetPass : Button - Przycisk resetowania hasła
    private Button btnResetPass;

    // lineUser : View - Linia poniżej loginu
    private View lineUser;

    // linePass : View - Linia poniżej hasła
    private View linePass;

    // showPass : boolean - Logowanie z podaniem hasła
    private boolean showPass;

    // loggedIn : boolean - Stan zalogowania
    private boolean loggedIn;

    // focusedColor : int - Kolor podkreślenia podczas wejścia pola w focus
    private int focusedColor;

    // unfocusedColor : int - Kolor podkreślenia standardowego
    private int unfocusedColor;

    /**
     * {@inheritDoc}
     */
    public AuthorizeDialog(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, and the transparent window
        // background lets the layout's own panel show instead of the default dialog frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(Utils.isTablet ? R.layout.authorize_tablet : R.layout.authorize_phone);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Tablets get a window of fixed width whose height follows its content, while phones fill
        // the whole screen.
        lp.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.authorizeDialogWidth) : WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = Utils.isTablet ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        lineUser = findViewById(R.id.lineAuthUser);
        linePass = findViewById(R.id.lineAuthPass);

        // The two layouts differ: tablets have a title text and a cancel button, phones a login
        // label and a toolbar whose navigation icon closes the dialog, so only the views of the
        // chosen layout are looked up.
        if(Utils.isTablet) {
            labTitle = (TextView)findViewById(R.id.labAuthTitle);
            labTitle.setTypeface(Fonts.robotoRegular);

            btnCancel = (Button)findViewById(R.id.btnAuthCancel);
            btnCancel.setTypeface(Fonts.robotoMedium);
            btnCancel.setOnClickListener(this);
        } else {
            labUser = (TextView)findViewById(R.id.labAuthUser);
            labUser.setTypeface(Fonts.robotoRegular);

            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarAuthDialog);
            toolbar.setNavigationIcon(R.drawable.cancel);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
            });
            toolbar.setTitle(getContext().getString(R.string.login));
        }

        edUser = (EditText)findViewById(R.id.edAuthUser);
        edUser.setTypeface(Fonts.robotoRegular);
        edUser.setOnEditorActionListener(this);
        // The underline colour follows focus; the colour fields are read when focus changes, after
        // the end of onCreate has assigned them.
        edUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                lineUser.setBackgroundColor(hasFocus ? focusedColor : unfocusedColor);
            }
        });

        edPass = (EditText)findViewById(R.id.edAuthPass);
        edPass.setTypeface(Fonts.robotoRegular);
        // With a password, the password field carries the login keyboard action; without one, the
        // password field and its line are hidden and the login field takes that action instead, so
        // either way one field ends the form with it.
        if(showPass) {
            edPass.setOnEditorActionListener(this);
            edPass.setImeActionLabel(getContext().getString(R.string.action_auth), actionLogin);
            edPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    linePass.setBackgroundColor(hasFocus ? focusedColor : unfocusedColor);
                }
            });
        } else {
            edPass.setVisibility(View.GONE);
            linePass.setVisibility(View.GONE);
            edUser.setImeActionLabel(getContext().getString(R.string.action_auth), actionLogin);
        }

        btnLogin = (Button)findViewById(R.id.btnAuthLogin);
        btnLogin.setTypeface(Fonts.robotoMedium);
        btnLogin.setOnClickListener(this);

        btnResetPass = (Button)findViewById(R.id.btnAuthResetPass);
        btnResetPass.setTypeface(Fonts.robotoMedium);
        btnResetPass.setPaintFlags(btnResetPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnResetPass.setOnClickListener(this);
        // The reset link starts hidden and is revealed only after a failed password login when a
        // reset address is configured.
        btnResetPass.setVisibility(View.GONE);

        // onShow fills the fields instead of onCreate, because it runs on every show and picks up
        // the currently stored email.
        setOnShowListener(this);

        setCancelable(true);

        focusedColor = getContext().getResources().getColor(R.color.buttonBlue);
        unfocusedColor = getContext().getResources().getColor(R.color.sepLine);
    }

    /**
     * {@inheritDoc}
     */
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // && binds tighter than ?:, so only the login field in password mode skips login: an empty
        // login returns true and keeps the action, a filled one returns false and leaves the
        // action to the system; every other case runs login and returns its missing-input flag.
        return textView == edUser && showPass ? edUser.getText().toString().equals("") : login();
    }

    /**
     * Uruchomienie logowania
     * @return true, gdy brakuje loginu lub hasła
     */
    private boolean login() {
        String user = edUser.getText().toString();
        // Without a password an empty string is sent, and only the login is checked.
        String pass = showPass ? edPass.getText().toString() : "";

        boolean missingInput = false;
        // Example: showPass true, login filled, password empty gives missingInput true, no request
        // and no message.
        if(user.equals("") || (showPass && pass.equals(""))) {
            missingInput = true;
        } else {
            if(Utils.hasConnection(getContext())) {
                // Cancelling is blocked while the request runs so the back key cannot close the
                // dialog under the busy indicator; each callback below restores it.
                setCancelable(false);
                Utils.Busy.show(getContext(), getContext().getString(R.string.busy_login));
                AuthorizeManager.getInstance().authorizeAsync(user, pass, new TaskListener() {
                    public void onFinished() {
                        Utils.Busy.hide();
                        setCancelable(true);
                        // loggedIn is set before dismiss so any code reacting to the dismissal
                        // already sees true.
                        loggedIn = true;
                        dismiss();
                    }
                    public void onError(int errorCode, String desc) {
                        Utils.Busy.hide();
                        setCancelable(true);
                        CustomAlert.showError(getContext(), desc);

                        // The reset link appears only in password mode and only when AppConfig
                        // returns a non-null address; nothing later in this instance hides it
                        // again.
                        if(AppConfig.getResetPassUrl() != null && showPass) {
                            btnResetPass.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                // Without a network no request is made and cancelling stays enabled.
                CustomAlert.showError(getContext(), getContext().getString(R.string.error_no_network));
            }
        }

        // The result only reports missing input; a request that was started reports later through
        // its callbacks, so such a call returns false.
        return missingInput;
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnAuthCancel:
                dismiss();
                break;
            case R.id.btnAuthLogin:
                login();
                break;
            case R.id.btnAuthResetPass:
                // The button is visible only after getResetPassUrl returned non-null, and the
                // click opens that address in an external viewer.
                Intent resetPassIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getResetPassUrl()));
                getContext().startActivity(resetPassIntent);
                break;
        }
    }

    /**
     * Wywołanie okna dialogowego
     * @param showPass Logowanie z podaniem hasła
     */
    public void showDialog(boolean showPass) {
        // The mode must be stored before show, which triggers onCreate on first use and onShow
        // every time, and both read it.
        this.showPass = showPass;
        show();
    }

    /**
     * {@inheritDoc}
     */
    public void onShow(DialogInterface dialogInterface) {
        // The stored email pre-fills the login field and the password is cleared each time; after
        // a confirmed logout AuthorizeManager stores an empty email, which sends focus to the
        // login field.
        String user = AppPref.getInstance().getEmail();
        edUser.setText(user);
        edPass.setText("");

        if(user.equals("")) {
            edUser.requestFocus();
        } else {
            if(showPass) {
                edPass.requestFocus();
            }
        }
    }

    /**
     * Stan zalogowania
     */
    public boolean isLoggedIn() {
        // Once a login has succeeded this stays true for the rest of this instance, since nothing
        // in the class resets it.
        return loggedIn;
    }
}
