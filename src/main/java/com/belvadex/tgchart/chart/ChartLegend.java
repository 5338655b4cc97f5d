/*
 * Shows one colored checkbox per chart line and tells a single listener when the set of checked
 * lines may have changed. The checkBoxes map, keyed by line key, is the only state:
 * getEnabledLines derives the enabled keys from it, and instance state saves those keys as a
 * string list. Restoring goes through setEnabledLines, which only touches boxes that already
 * exist, so setData must run before state is restored for saved keys to take effect.
 */
package com.belvadex.tgchart.chart;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.belvadex.tgchart.chart.data.ChartData;
import com.belvadex.tgchart.chart.data.ChartLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChartLegend extends LinearLayout {

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Parcel layout is the base view state followed by the enabled line keys; the reading
     * constructor and writeToParcel must keep this order.
     */
    static final class SavedState extends BaseSavedState {

        private ArrayList<String> enabledLines;

        private SavedState(Parcel in) {
            super(in);
            enabledLines = new ArrayList<>();
            in.readStringList(enabledLines);
        }

        SavedState(Parcelable superState, ArrayList<String> enabledLines) {
            super(superState);
            this.enabledLines = enabledLines;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeStringList(enabledLines);
        }

        /**
         * Parcelable needs this creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    /**
     * Keyed by line key and filled only by setData.
     */
    private Map<String, CheckBox> checkBoxes = new HashMap<>();
    private ChangeListener changeListener;

    public ChartLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a new set holding the keys of checked boxes; it is empty before setData.
     */
    public Set<String> getEnabledLines() {
        Set<String> enabled = new HashSet<>();
        for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
            if (entry.getValue().isChecked()) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that this class did not produce goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setEnabledLines(new HashSet<>(ss.enabledLines));
        // Checkbox drawables jump to their final state instead of animating the restored change.
        this.jumpDrawablesToCurrentState();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState(),
                new ArrayList<String>(getEnabledLines()));
        return ss;
    }

    public void setData(ChartData data) {
        // Each row is 50dp tall, e.g. 100px at density 2.
        int itemHeight = Math.round(50 * getResources().getDisplayMetrics().density);
        for (ChartLine line : data.lines) {
            CheckBox cb = new AppCompatCheckBox(getContext());
            cb.setText(line.name);
            // Every line starts enabled.
            cb.setChecked(true);
            cb.setOnCheckedChangeListener(checkedListener);
            CompoundButtonCompat.setButtonTintList(cb, ColorStateList.valueOf(line.color));
            addView(cb, LayoutParams.WRAP_CONTENT, itemHeight);
            checkBoxes.put(line.key, cb);
        }
    }

    public void setEnabledLines(Set<String> enabledLines) {
        for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
            CheckBox chb = entry.getValue();
            // The listener is detached while each box is set, so the update fires one onChanged at
            // the end instead of one per changed box; keys with no box are ignored.
            chb.setOnCheckedChangeListener(null);
            chb.setChecked(enabledLines.contains(entry.getKey()));
            chb.setOnCheckedChangeListener(checkedListener);
        }
        // Fires even when no box actually changed.
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    public void setListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Shared by all boxes; it reports only that something changed, not which line.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = (button, isChecked) -> {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    };
}
