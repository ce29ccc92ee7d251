/*
 * Detail-page section that lists a camp's advantages as colored rounded tags inside an
 * AutoLineView. setStartup clears the container and adds one ItemView per non-blank advantage.
 * Each ItemView builds its own TextView tag and takes a color from colorArray, either by the
 * advantage's index or at random, depending on which constructor is used.
 */
package com.solnovio.ttt.view.incubator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.extra.AutoLineView;
import com.solnovio.ttt.view.startup.IStartupDetailItem;

import java.util.ArrayList;
import java.util.List;

public class IncubatorAdvantageView extends FrameLayout implements IStartupDetailItem {
    /**
     * Replaced on each setStartup by a reference to the camp's own list, not a copy.
     */
    List<String> advantages = new ArrayList<String>();

    private AutoLineView panelContainer;
    private Startup startup;
    /**
     * Tag background colors; ItemView picks from this array by index modulo its length of six.
     */
    private String[] colorArray = {"#b8a6db", "#f5c055", "#61d19c", "#d0b992", "#f491ba", "#72b9e4"};

    public IncubatorAdvantageView(Context context) {
        super(context);
        init();
    }

    public IncubatorAdvantageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorAdvantageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_detail_advantage, this);
        panelContainer = (AutoLineView) findViewById(R.id.panelContainer);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setStartup(Startup startup) {
        this.startup = startup;
        // Clearing first stops repeated calls from stacking tags; with no camp the section ends up
        // empty.
        panelContainer.removeAllViews();
        if (startup.camp != null) {
            advantages = startup.camp.advantages;
            for (int i = 0; i < advantages.size(); i++) {
                // Whitespace-only entries are skipped, but i still advances, so each tag's color
                // follows its position in the full list.
                if ( advantages.get(i).trim() == null || advantages.get(i).trim().equals("")) {
                    continue;
                }
                // Passing i picks the color by position: for example, entries 1 and 7 both get
                // colorArray[1].
                ItemView itemView = new ItemView(getContext(), i);
                itemView.button.setText(advantages.get(i));
                panelContainer.addView(itemView);
            }
        }
    }

    /**
     * One rounded tag: a FrameLayout holding a single TextView whose margins space the tags apart
     * in the flowing container.
     */
    private class ItemView extends FrameLayout {

        public TextView button;
        public ItemView(Context context) {
            super(context);
            init();
        }
        /**
         * Only this constructor gives a fixed color; the other constructors call init(), which
         * picks one at random.
         */
        public ItemView(Context context, int i) {
            super(context);
            init(i);
        }

        public ItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init(int i) {
            button = new TextView(getContext());
            // The view is added before its layout params are changed, because addView supplies the
            // FrameLayout params that the height and margin lines below modify.
            addView(button);
            button.getLayoutParams().height = ViewUtils.dp2px(25);
            ((LayoutParams)button.getLayoutParams()).rightMargin = ViewUtils.dp2px(8);
            ((LayoutParams)button.getLayoutParams()).topMargin = ViewUtils.dp2px(8);
            button.setPadding(ViewUtils.dp2px(10), 0, ViewUtils.dp2px(10), 0);
            button.setBackgroundResource(R.drawable.advantage_round_bg);
            // The cast requires advantage_round_bg to be a shape drawable; setColor then sets the
            // fill color of this tag.
            GradientDrawable myGrad = (GradientDrawable)button.getBackground();
            // i % 6 wraps the index over the six colors; for example, i = 8 gives colorArray[2].
            myGrad.setColor(Color.parseColor(colorArray[i % 6]));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTextColor(getResources().getColorStateList(R.color.color_white));
            button.setGravity(Gravity.CENTER_VERTICAL);
        }

        private void init() {
            button = new TextView(getContext());
            addView(button);
            button.getLayoutParams().height = ViewUtils.dp2px(25);
            ((LayoutParams)button.getLayoutParams()).rightMargin = ViewUtils.dp2px(8);
            ((LayoutParams)button.getLayoutParams()).topMargin = ViewUtils.dp2px(8);
            button.setPadding(ViewUtils.dp2px(10), 0, ViewUtils.dp2px(10), 0);
            button.setBackgroundResource(R.drawable.advantage_round_bg);
            GradientDrawable myGrad = (GradientDrawable)button.getBackground();
            // Math.random() * 6 lies in [0, 6), so the cast gives an index from 0 to 5.
            myGrad.setColor(Color.parseColor(colorArray[(int)(Math.random() * 6)]));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTextColor(getResources().getColorStateList(R.color.color_white));
            button.setGravity(Gravity.CENTER_VERTICAL);
        }
    }
}
