/*
 * Regular grid card for one issue. The constructor inflates the item layout, styles and wires its
 * views, and hands them, together with fixed cover dimensions from resources, to its
 * ItemController. Each IssueListBaseItem method then forwards to that controller unchanged, so the
 * adapter's setData, onShow, onHide and setClickListener calls all end there. Clicks on the cover
 * image, the cover overlay, the main and update buttons, cancel or the card itself all go through
 * onClick to the controller.
 */
package pl.melterel.template;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IssueListItemView extends CardView implements IssueListBaseItem, View.OnClickListener {

    private static final String TAG = "IssueListItemView";
    /**
     * One controller per card; the RecyclerView reuses cards, so setData and setClickListener are
     * called again for each new position.
     */
    private ItemController controller = new ItemController();

    public IssueListItemView(Context context) {
        super(context);

        setRadius(context.getResources().getDimensionPixelSize(R.dimen.issueListCardRadius));
        setCardBackgroundColor(getResources().getColor(R.color.white));

        LayoutInflater.from(context).inflate(R.layout.issue_list_item, this);

        ImageView imgCover = (ImageView) findViewById(R.id.imgIssueItemCover);

        CardView cardCover = (CardView) findViewById(R.id.cardIssueItem);
        // The cover card starts hidden; this class never shows it itself.
        cardCover.setVisibility(INVISIBLE);

        imgCover.setOnClickListener(this);

        View viewCover = findViewById(R.id.viewIssueItemCover);
        // The overlay on the cover is clickable too and shares the card's handler.
        viewCover.setOnClickListener(this);

        TextView labDate = (TextView) findViewById(R.id.labIssueItemDate);
        labDate.setTypeface(Fonts.robotoRegular);

        TextView labTitle = (TextView) findViewById(R.id.labIssueItemTitle);
        labTitle.setTypeface(Fonts.robotoRegular);

        TextView labText = (TextView) findViewById(R.id.labIssueItemText);
        labText.setTypeface(Fonts.robotoRegular);

        Button btnUni = (Button) findViewById(R.id.btnIssueItemUni);
        btnUni.setTypeface(Fonts.robotoMedium);
        btnUni.setOnClickListener(this);

        Button btnUpdate = (Button) findViewById(R.id.btnIssueItemUpdate);
        btnUpdate.setTypeface(Fonts.robotoMedium);
        btnUpdate.setOnClickListener(this);

        RelativeLayout layProgress = (RelativeLayout) findViewById(R.id.layIssueItemProgress);
        layProgress.setVisibility(INVISIBLE);

        TextView labPhase = (TextView) findViewById(R.id.labIssueItemPhase);
        labPhase.setTypeface(Fonts.robotoRegular);

        TextView labPercent = (TextView) findViewById(R.id.labIssueItemPercent);
        labPercent.setTypeface(Fonts.robotoRegular);

        ProgressBar pbProgress = (ProgressBar) findViewById(R.id.pbIssueItem);

        ImageButton btnCancel = (ImageButton) findViewById(R.id.btnIssueItemCancel);
        btnCancel.setOnClickListener(this);

        // The whole card is also clickable, so a click outside the inner views still reaches the
        // controller.
        setOnClickListener(this);

        // Cover size is fixed from resources here, unlike the dialog, which measures its layout
        // first.
        int coverWidth = getResources().getDimensionPixelSize(R.dimen.issueListItemCoverWidth);
        int coverHeight = getResources().getDimensionPixelSize(R.dimen.issueListItemCoverHeight);

        // This card supplies an update button but no subscribe button or update/delete layouts, so
        // those slots are null; the final flag is true for both list cards and false for the
        // dialog.
        controller.setUI(cardCover, imgCover, viewCover, labDate, labTitle, labText, btnUni,
                null, btnUpdate, layProgress, labPhase, labPercent, pbProgress,
                btnCancel, null, null, coverWidth, coverHeight, true);
    }

    @Override
    public void setData(IssueListData itemData) {
        controller.setData(itemData);
    }

    @Override
    public void onShow() {
        controller.onShow();
    }

    @Override
    public void onHide() {
        controller.onHide();
    }

    @Override
    public void setClickListener(IssueListItemClickListener listener) {
        controller.setClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        controller.onClick(v);
    }
}
