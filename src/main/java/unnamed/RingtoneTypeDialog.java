/*
 * Three parallel arrays describe the rows by position, layout id, label and RingtoneManager type,
 * so index i in each array is one row. The constructor labels each row and keeps its check image,
 * and a tap calls select, which sets ringtoneType and redraws all three images. ringtoneType then
 * holds the choice for whoever handles the positive result.
 */
package unnamed;

import android.app.Activity;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * Lets the user pick what a ringtone is set as: call, notification or alarm. One row is always
 * selected, the call row at first.
 */
public class RingtoneTypeDialog extends ConfirmDialog {
    /**
     * Must keep the same length and order as ROW_TEXTS and ROW_TYPES.
     */
    private static final int[] ROW_IDS = {R.id.ringtone_setting_item1,
            R.id.ringtone_setting_item2, R.id.ringtone_setting_item3};
    private static final int[] ROW_TEXTS = {R.string.call, R.string.notification, R.string.alarm};
    private static final int[] ROW_TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /**
     * The RingtoneManager type of the selected row.
     */
    public int ringtoneType = RingtoneManager.TYPE_RINGTONE;
    /**
     * Filled in the constructor before select(0) runs, which needs every entry.
     */
    private ImageView[] selectViews = new ImageView[ROW_IDS.length];

    public RingtoneTypeDialog(Activity activity) {
        super(activity);
        setDialogTitle(R.string.ringtones_setting_title);
        View content = setContentLayout(R.layout.dialog_ringtone_setting);
        for (int i = 0; i < ROW_IDS.length; i++) {
            // Copied into a final local so that each row's listener keeps its own index.
            final int index = i;
            View row = content.findViewById(ROW_IDS[i]);
            ((TextView) row.findViewById(R.id.tv_ringtone_setting_select)).setText(ROW_TEXTS[i]);
            selectViews[i] = (ImageView) row.findViewById(R.id.iv_ringtone_setting_select);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(index);
                }
            });
        }
        select(0);
        setButtonTexts(R.string.cancel, R.string.ok);
    }

    /**
     * Redraws every row so exactly one shows img_multiselect_on; for example select(2) sets
     * TYPE_ALARM and turns rows 0 and 1 off.
     */
    private void select(int index) {
        ringtoneType = ROW_TYPES[index];
        for (int i = 0; i < selectViews.length; i++) {
            selectViews[i].setImageResource(i == index ? R.drawable.img_multiselect_on
                    : R.drawable.img_multiselect_off);
        }
    }
}
