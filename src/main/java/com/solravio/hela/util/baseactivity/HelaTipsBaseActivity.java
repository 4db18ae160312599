/*
 * Guards leaving an editing screen: when a subclass has marked its content changed, the back
 * action shows a non-cancelable save-or-discard popup instead of going back. The save and discard
 * listeners call the subclass hooks onSave or onDiscard, dismiss the shared dialog field and then
 * call goBack, with the save path also showing a success toast. Each popup builder overwrites the
 * dialog field, so the listeners dismiss whichever popup was shown last. A second builder shows a
 * popup with one or two selectable options and two action buttons.
 */
package com.solravio.hela.util.baseactivity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaSignInActivity;
import com.solravio.hela.util.LogUtil;

public abstract class HelaTipsBaseActivity extends HelaSignInActivity {
    /**
     * Stays false until a subclass calls setContentChanged(true); while true, handleBack shows the
     * warning popup instead of going back.
     */
    private boolean contentChanged = false;
    /**
     * Holds the last dialog created by either popup method; the listeners below dismiss whatever
     * this points to when they are clicked.
     */
    private AlertDialog dialog;
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onSave runs before the dialog is dismissed and before goBack, so a subclass can
            // still read its views while saving.
            onSave();
            dialog.dismiss();
            showToast(R.string.TEXT_UpdateSettingSuccess);
            goBack();
        }
    };
    private View.OnClickListener discardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the save path, discarding shows no toast.
            onDiscard();
            dialog.dismiss();
            goBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(logTag);
    }

    private void rebindServices() {
        // Every id passed here is positive, so icon, title, message and both button texts are all
        // set; the null extra leaves the save button untagged.
        showUnsaveWarningPop(R.drawable.warning_3x,
                R.string.TEXT_ALERT,
                R.string.TEXT_UNSAVED_MESSAGE,
                R.string.TEXT_SAVE,
                R.string.TEXT_DISCARD,
                null,
                saveListener,
                discardListener);
    }

    /**
     * Each resource id is applied only when greater than zero, so passing 0 keeps the layout's
     * default text, and an iconID of 0 hides the icon entirely. The returned dialog is also stored
     * in the dialog field.
     */
    protected AlertDialog showUnsaveWarningPop(int iconID,
                                               int titleID,
                                               int hintID,
                                               int saveTextID,
                                               int discardTextID,
                                               Object extra,
                                               View.OnClickListener saveListener,
                                               View.OnClickListener discardListener) {
        LayoutInflater inf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the popup layout
        View layout = inf.inflate(R.layout.view_unsavewarning_pop, null);

        // Save
        TextView textView = (TextView) layout.findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt);
        TextView discardButton = (TextView) layout.findViewById(R.id.Txtv_UnsaveWarningPop_Discard);
        textView.setOnClickListener(saveListener);
        discardButton.setOnClickListener(discardListener);

        // Icon
        ImageView iconImageView = (ImageView) layout.findViewById(R.id.Imgv_UnsaveWarningPop_Icon);
        if (iconID > 0) {
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(iconID);
        } else {
            iconImageView.setVisibility(View.GONE);
        }

        // Title
        if (titleID > 0) {
            TextView title = (TextView) layout.findViewById(R.id.Txtv_UnsaveWarningPop_Title);
            title.setText(titleID);
        }

        // content
        if (hintID > 0) {
            TextView content = (TextView) layout.findViewById(R.id.Txtv_UnsaveWarningPop_Content);
            content.setText(hintID);
        }

        if (saveTextID > 0) {
            textView.setText(saveTextID);
        }

        // extra becomes the save button's tag, so the save listener can read it back from the
        // clicked view with getTag.
        if (extra != null)
            textView.setTag(extra);

        if (discardTextID > 0) {
            discardButton.setText(discardTextID);
        }

        // Set for the popup window
        dialog = new AlertDialog.Builder(this, 3).create();
        dialog.setView(layout, 0, 0, 0, 0);

        // Not cancelable, so the back key or an outside touch cannot close it; only a listener
        // that dismisses it can.
        dialog.setCancelable(false);

        dialog.show();
        return dialog;
    }

    /**
     * With onlyShowFirstOption the second option is hidden and neither option gets a click
     * handler; otherwise the two options act as a single choice whose clicked view is tagged 0
     * (first) or 1 (second) before selectListener runs. Listener1 and Listener2 go to the left and
     * right buttons.
     */
    protected AlertDialog show2SelectionPop(int iconID, int titleID, int contentID, boolean onlyShowFirstOption, String[] options, Object extra, final View.OnClickListener selectListener, View.OnClickListener Listener1, View.OnClickListener Listener2) {
        LayoutInflater mInflater = LayoutInflater.from(this);

        View layout = mInflater.inflate(R.layout.view_pop_2selections, null);

        // Save
        TextView textView = (TextView) layout.findViewById(R.id.Txtv_pop_2selection_Left);
        TextView discardButton = (TextView) layout.findViewById(R.id.Txtv_pop_2selection_Right);
        textView.setOnClickListener(Listener1);
        discardButton.setOnClickListener(Listener2);

        final TextView first = (TextView) layout.findViewById(R.id.Txtv_pop_2selection_First);
        final TextView second = (TextView) layout.findViewById(R.id.Txtv_pop_2selection_Second);
        View.OnClickListener singleSelectedListener = null;
        if (onlyShowFirstOption) {
            second.setVisibility(View.GONE);
        } else {
            // The first option starts with the bordered background, so it looks selected before
            // any click.
            first.setBackground(getResources().getDrawable(R.drawable.corner_5dp_whitebg_greyborder));
            singleSelectedListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a selectListener, clicks change neither the styling nor the tags.
                    if (selectListener == null) return;
                    TextView selected = (TextView) v;
                    selected.setTextColor(getResources().getColor(R.color.tortavia_warning_black));
                    selected.setBackground(getResources().getDrawable(R.drawable.corner_5dp_whitebg_greyborder));
                    TextView unselected = first;
                    // Example: tapping second tags it with 1 and resets first to gray text on
                    // white; tapping first tags it with 0 and resets second.
                    if (v.equals(second)) {
                        v.setTag(Integer.valueOf(1));
                        unselected = first;
                    } else {
                        v.setTag(Integer.valueOf(0));
                        unselected = second;
                    }
                    unselected.setTextColor(getResources().getColor(R.color.tortavia_comment_gray));
                    unselected.setBackgroundColor(getResources().getColor(R.color.white));
                    selectListener.onClick(v);
                }
            };
            first.setOnClickListener(singleSelectedListener);
            second.setOnClickListener(singleSelectedListener);
        }

        // Missing entries become empty text: a one-element options array fills first and blanks
        // second, and a null array blanks both.
        if (options != null) {
            if (options.length > 0) {
                first.setText(options[0]);
            } else {
                first.setText("");
            }

            if (options.length > 1) {
                second.setText(options[1]);
            } else {
                second.setText("");
            }
        } else {
            first.setText("");
            second.setText("");
        }

        // Icon
        ImageView iconImageView = (ImageView) layout.findViewById(R.id.Imgv_pop_2selection_Icon);
        if (iconID > 0) {
            iconImageView.setVisibility(View.VISIBLE);
            iconImageView.setImageResource(iconID);
        } else {
            iconImageView.setVisibility(View.GONE);
        }

        // Title
        if (titleID > 0) {
            TextView title = (TextView) layout.findViewById(R.id.Txtv_pop_2selection_Title);
            title.setText(titleID);
        }
        // content
        if (contentID > 0) {
            TextView content = (TextView) layout.findViewById(R.id.Txtv_pop_2selection_Content);
            content.setText(contentID);
        }

        // Both buttons carry the same extra tag, unlike showUnsaveWarningPop, which tags only the
        // save button.
        if (extra != null) {
            textView.setTag(extra);
            discardButton.setTag(extra);
        }

        // Set for the popup window
        dialog = new AlertDialog.Builder(this, 3).create();
        dialog.setView(layout, 0, 0, 0, 0);

        dialog.setCancelable(false);

        dialog.show();

        return dialog;
    }


    @Override
    protected void handleBack() {
        // The popup's listeners, not this method, finish the back navigation through goBack.
        if (isContentChanged()) {
            rebindServices();
        } else {
            // With no unsaved changes the inherited back handling runs unchanged.
            super.handleBack();
        }
    }

    /**
     * Empty hooks; subclasses override onDiscard and onSave to revert or persist their edits
     * before the screen goes back.
     */
    protected void onDiscard() {

    }

    protected void onSave() {

    }

    /**
     * Subclasses call this to turn the unsaved-changes prompt in handleBack on or off.
     */
    protected void setContentChanged(boolean contentChanged) {
        this.contentChanged = contentChanged;
    }

    public boolean isContentChanged() {
        return contentChanged;
    }
}
