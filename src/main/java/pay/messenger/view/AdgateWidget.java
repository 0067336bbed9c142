/*
 * Shows one offer as a row. The layout is inflated into the frame during construction, and
 * applyData fills the icon, name, anchor and payout from the entity. Tapping the warning area
 * shows a long toast with the offer's requirements. The toast text is read from toastString at
 * click time, so each call to applyData decides what the next tap shows.
 */
package pay.messenger.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fungame.play2048.R;
import com.squareup.picasso.Picasso;

import pay.messenger.model.entity.AdgateEntity;

public class AdgateWidget extends FrameLayout {

    private ImageView ivIcon;
    private TextView tvOfferName;
    private TextView tvOfferAnchor;
    private TextView tvPayout;
    private RelativeLayout rlWarning;
    /**
     * The requirements of the offer last applied, or "No requirement" when they are blank.
     */
    private String toastString;

    public AdgateWidget(@NonNull Context context) {
        super(context);
        initView();
    }

    public AdgateWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AdgateWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this, so the child views exist before applyData runs; inflate
     * attaches the layout directly to this frame.
     */
    private void initView() {
        inflate(getContext(), R.layout.adgate_item, this);
        ivIcon = findViewById(R.id.offer_icon);
        tvOfferName = findViewById(R.id.offer_name);
        tvOfferAnchor = findViewById(R.id.offer_anchor);
        tvPayout = findViewById(R.id.offer_payout_value);
        rlWarning = findViewById(R.id.offer_warning);
    }

    public void applyData(AdgateEntity.Data data) {
        // Picasso loads the icon asynchronously, and binding a new URL into the same ImageView
        // replaces any earlier pending request for it.
        Picasso.with(getContext())
                .load(data.getCreatives().getIcon()).into(ivIcon);
        tvOfferName.setText(data.getName());
        tvOfferAnchor.setText(data.getAnchor());
        tvPayout.setText(data.getPayOut());
        // Null or blank requirements reset toastString, so a recycled row never shows an earlier
        // offer's requirements.
        if (data.getRequirements() != null && !data.getRequirements().trim().isEmpty()) {
            toastString = data.getRequirements();
        } else {
            toastString = "No requirement";
        }
        // Each call sets a new listener that replaces the previous one; it reads the field when
        // clicked rather than a captured copy.
        rlWarning.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), toastString, Toast.LENGTH_LONG).show();
            }
        });
    }
}
