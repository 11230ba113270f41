/*
 * Shows one issue in a dialog that fills the screen on phones and takes fixed dimensions on
 * tablets, with all widget binding delegated to an ItemController. show(data) stores the issue
 * before calling Dialog.show(), which runs onCreate on first display. onCreate styles the widgets
 * and defers binding until the main layout reports its size. At that point it computes the cover
 * size and calls setUI, setData and onShow on the controller, in that order. Dismissing calls
 * onHide, clicks are all funnelled through onClick to the controller, and setClickListener adapts
 * an outside listener to the controller's callbacks.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IssueDialog extends Dialog implements View.OnClickListener {

    /**
     * Created with the dialog, so setClickListener can be called before the dialog is first shown.
     */
    private ItemController controller = new ItemController();
    private RelativeLayout layUpdate;
    private RelativeLayout layDelete;
    /**
     * Set by show(data) and read only inside the size-changed callback; stays null if the dialog
     * is opened with the plain Dialog.show().
     */
    private IssueListData data;
    private CustomRelativeLayout layMain;

    public IssueDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide dialog header and make the background transparent
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must come after requestWindowFeature, which Android rejects once content has been added
        // to the window.
        setContentView(Utils.isTablet ? R.layout.issue_dialog_tablet : R.layout.issue_dialog_phone);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Tablets get pixel sizes from dimension resources, and phones fill the screen in both
        // directions; the attributes only take effect once written back with setAttributes.
        params.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogWidth) : ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogHeight) : ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        CardView cardCover = (CardView) findViewById(R.id.cardIssueDialogCover);
        // Starts invisible; this class never makes it visible itself and only passes the card to
        // controller.setUI.
        cardCover.setVisibility(View.INVISIBLE);

        ImageView imgCover = (ImageView) findViewById(R.id.imgIssueDialogCover);
        imgCover.setOnClickListener(this);

        TextView labDate = (TextView) findViewById(R.id.labIssueDialogDate);
        labDate.setTypeface(Fonts.robotoRegular);

        TextView labTitle = (TextView) findViewById(R.id.labIssueDialogTitle);
        labTitle.setTypeface(Fonts.robotoRegular);

        TextView labText = (TextView) findViewById(R.id.labIssueDialogText);
        labText.setTypeface(Fonts.robotoRegular);

        Button btnUni = (Button) findViewById(R.id.btnIssueDialogUni);
        btnUni.setTypeface(Fonts.robotoMedium);
        btnUni.setOnClickListener(this);

        RelativeLayout layProgress = (RelativeLayout) findViewById(R.id.layIssueDialogProgress);
        layProgress.setVisibility(View.INVISIBLE);

        TextView labPhase = (TextView) findViewById(R.id.labIssueDialogPhase);
        labPhase.setTypeface(Fonts.robotoRegular);

        TextView labPercent = (TextView) findViewById(R.id.labIssueDialogPercent);
        labPercent.setTypeface(Fonts.robotoRegular);

        // Gets no typeface or listener here; it is only handed to the controller.
        ProgressBar pbProgress = (ProgressBar) findViewById(R.id.pbIssueDialog);

        ImageButton btnCancel = (ImageButton) findViewById(R.id.btnIssueDialogCancel);
        btnCancel.setOnClickListener(this);

        layUpdate = (RelativeLayout) findViewById(R.id.layIssueDialogUpdate);
        layUpdate.setOnClickListener(this);

        layDelete = (RelativeLayout) findViewById(R.id.layIssueDialogDelete);
        layDelete.setOnClickListener(this);

        // The toolbar is looked up only on phones; its back arrow dismisses the dialog, which in
        // turn fires the dismiss listener below.
        if (!Utils.isTablet) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarIssueDialog);
            toolbar.setNavigationIcon(R.drawable.arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            toolbar.setTitle(R.string.issue_dialog_title);
        }

        // Runs on every dismissal, whether from the toolbar arrow or any other route, so the
        // controller is always told to hide.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                controller.onHide();
            }
        });

        layMain = (CustomRelativeLayout) findViewById(R.id.layIssueDialogMain);

        // Binding waits for a measured layout because the phone cover size is derived from the
        // real width and height; on each later size change, setUI, setData and onShow all run
        // again.
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int w, int h) {
                int coverWidth;
                int coverHeight;

                if (Utils.isTablet) {
                    coverWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogCoverWidth);
                    coverHeight = getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogCoverHeight);
                } else {
                    // Phone cover fills what the layout leaves: for example w = 1080 with a
                    // margins resource of 64 px gives coverWidth 1016, and the height is reduced
                    // the same way.
                    coverWidth = w - getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogPhoneHorMargins);
                    coverHeight = h - getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogPhoneOtherHeight);
                }

                // Null is passed for the slots this dialog has no view for (cover overlay,
                // subscribe and update buttons), while the update and delete layouts take the
                // places the list cards leave null.
                controller.setUI(cardCover, imgCover, null, labDate, labTitle, labText, btnUni,
                        null, null, layProgress, labPhase, labPercent, pbProgress, btnCancel, layUpdate,
                        layDelete, coverWidth, coverHeight, false);

                // Passes whatever show(data) stored, which may be null as noted on the field.
                controller.setData(data);

                controller.onShow();
            }
        });
    }

    /**
     * Wraps the given listener so a null listener turns every callback into a no-op; subscribe and
     * card clicks are always dropped here.
     */
    public void setClickListener(final IssueListItemClickListener listener) {
        controller.setClickListener(new IssueListItemClickListener() {

            @Override
            public void onButtonUniClick(String id) {
                if (listener != null)
                    listener.onButtonUniClick(id);
            }

            @Override
            public void onButtonSubscribeClick(String id) {
            }

            @Override
            public void onButtonCancelClick(String id) {
                if (listener != null)
                    listener.onButtonCancelClick(id);
            }

            @Override
            public void onCoverClick(String id) {
                // A cover click is reported to the outside listener as onButtonUniClick with the
                // same id, so both act alike.
                if (listener != null)
                    listener.onButtonUniClick(id);
            }

            @Override
            public void onCardClick(String id) {
            }

            @Override
            public void onButtonUpdateClick(String id) {
                if (listener != null)
                    listener.onButtonUpdateClick(id);
            }

            @Override
            public void onButtonDeleteClick(String id) {
                if (listener != null)
                    listener.onButtonDeleteClick(id);
            }
        });
    }

    public void show(IssueListData data) {
        // Must be stored before super.show(), because the first show runs onCreate and the size
        // callback reads this field.
        this.data = data;

        super.show();
    }

    @Override
    public void onClick(View v) {
        // One handler serves the cover, the main button, cancel, update and delete; the controller
        // tells them apart by the view passed in.
        controller.onClick(v);
    }
}
