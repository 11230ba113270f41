/*
 * Large feature card for one issue; on tablets the page adapter uses it for the first position
 * only. Like the regular card, init inflates its own layout, styles and wires the views, and
 * passes them with fixed cover dimensions to an ItemController. It differs by offering a subscribe
 * button instead of an update button, and by having a constructor that takes an AttributeSet. The
 * IssueListBaseItem methods and onClick forward to the controller unchanged.
 */
package pl.melterel.template;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IssueListMainItemView extends CardView implements IssueListBaseItem, View.OnClickListener {

    private static final String TAG = "IssueListMainItemView";

    /**
     * One controller per card, refilled through setData whenever the adapter binds the card again.
     */
    private ItemController controller = new ItemController();

    public IssueListMainItemView(Context context) {
        super(context);
        // Both constructors share init, so the card behaves the same whether built in code or
        // inflated from XML.
        init();
    }

    public IssueListMainItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setRadius(getContext().getResources().getDimensionPixelSize(R.dimen.issueListCardRadius));
        setCardBackgroundColor(getResources().getColor(R.color.white));

        LayoutInflater.from(getContext()).inflate(R.layout.issue_list_main_item, this);

        CardView cardCover = (CardView) findViewById(R.id.cardIssueMain);
        // Starts hidden, like the other cover cards; showing it is not done in this class.
        cardCover.setVisibility(INVISIBLE);

        ImageView imgCover = (ImageView) findViewById(R.id.imgIssueMainCover);
        imgCover.setOnClickListener(this);

        View viewCover = findViewById(R.id.viewIssueMainCover);
        // Overlay above the cover; clicking it goes to the same handler as the image.
        viewCover.setOnClickListener(this);

        TextView labDate = (TextView) findViewById(R.id.labIssueMainDate);
        labDate.setTypeface(Fonts.robotoRegular);

        TextView labTitle = (TextView) findViewById(R.id.labIssueMainTitle);
        labTitle.setTypeface(Fonts.robotoRegular);

        TextView labText = (TextView) findViewById(R.id.labIssueMainText);
        labText.setTypeface(Fonts.robotoRegular);

        Button btnUni = (Button) findViewById(R.id.btnIssueMainUni);
        btnUni.setTypeface(Fonts.robotoMedium);
        btnUni.setOnClickListener(this);

        Button btnSubscribe = (Button) findViewById(R.id.btnIssueMainSubscribe);
        btnSubscribe.setTypeface(Fonts.robotoMedium);
        // Only this card wires a subscribe button; the list passes its listener straight through,
        // so subscribe clicks reach it, whereas the dialog's wrapper drops them.
        btnSubscribe.setOnClickListener(this);

        RelativeLayout layProgress = (RelativeLayout) findViewById(R.id.layIssueMainProgress);
        layProgress.setVisibility(INVISIBLE);

        TextView labPhase = (TextView) findViewById(R.id.labIssueMainPhase);
        labPhase.setTypeface(Fonts.robotoRegular);

        TextView labPercent = (TextView) findViewById(R.id.labIssueMainPercent);
        labPercent.setTypeface(Fonts.robotoRegular);

        ProgressBar pbProgress = (ProgressBar) findViewById(R.id.pbIssueMain);

        ImageButton btnCancel = (ImageButton) findViewById(R.id.btnIssueMainCancel);
        btnCancel.setOnClickListener(this);

        // Clicks on the card background also go to the controller.
        setOnClickListener(this);

        // Uses the main cover size resources, separate from the regular card's.
        int coverWidth = getResources().getDimensionPixelSize(R.dimen.issueListMainCoverWidth);
        int coverHeight = getResources().getDimensionPixelSize(R.dimen.issueListMainCoverHeight);

        // The update button and the update/delete layout slots are null here, and the subscribe
        // slot is filled; otherwise the argument order matches the regular card.
        controller.setUI(cardCover, imgCover, viewCover, labDate, labTitle, labText, btnUni,
                btnSubscribe, null, layProgress, labPhase, labPercent, pbProgress,
                btnCancel, null, null, coverWidth, coverHeight, true);
    }

    @Override
    public void setData(IssueListData itemData) {
        controller.setData(itemData);
    }

    @Override
    public void setClickListener(IssueListItemClickListener listener) {
        controller.setClickListener(listener);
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
    public void onClick(View v) {
        controller.onClick(v);
    }
}
