/*
 * Bottom pop-up that offers four fixed funding stages, Seed, PreA, SeriesA and SeriesB, as toggle
 * buttons, with nothing loaded from the network. initItems builds the buttons in the constructor
 * and shows the data panel at once. Callers then pass earlier choices to setCheckedItems, which
 * marks the matching buttons. Each click keeps selFundStages in step with that button's selected
 * state.
 */
package com.solnovio.ttt.view.me;

import android.content.Context;
import android.view.View;

import com.solnovio.ttt.model.Const;

import java.util.ArrayList;
import java.util.List;

public class FundStageMultiCheckPopWin extends MultiCheckPopBaseWin{



    public List<Const.FundStage> selFundStages = new ArrayList<Const.FundStage>();

    public FundStageMultiCheckPopWin(Context ctx) {
        super(ctx);

        initItems();
    }

    /**
     * Must be called after construction, since it scans the buttons already in panelItems and
     * compares each button's stage with ==. A stage with no button joins the list but marks no
     * button.
     */
    public void setCheckedItems(List<Const.FundStage> checkedItems){
        if(checkedItems!=null && checkedItems.size()>0)
            selFundStages.addAll(checkedItems);
        for(Const.FundStage fundStage: selFundStages){
            for(int i = 0; i< panelItems.getChildCount(); i++){
                ItemView itemView = (ItemView) panelItems.getChildAt(i);
                Const.FundStage f = (Const.FundStage) itemView.button.getTag();
                if(f==fundStage){
                    itemView.button.setSelected(true);
                    break;
                }
            }
        }
    }

    View.OnClickListener onClickItems ;

    protected void initItems(){
        onClickItems  = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Const.FundStage fundStage = (Const.FundStage) v.getTag();
                // Selected means remove and unselected means add; the contains checks keep a stage
                // from being listed twice through clicks.
                if(v.isSelected()){

                    if(selFundStages.contains(fundStage))
                    {
                        selFundStages.remove(fundStage);
                    }

                    v.setSelected(false);
                }else{


                    if(!selFundStages.contains(fundStage))
                        selFundStages.add(fundStage);

                    v.setSelected(true);
                }
            }
        } ;


        // The data panel is shown before the buttons are added because there is nothing to wait
        // for.
        showDataPanel();
        for(Const.FundStage fundStage: new Const.FundStage[]{Const.FundStage.Seed, Const.FundStage.PreA,Const.FundStage.SeriesA, Const.FundStage.SeriesB}){

            ItemView itemView = new ItemView(getContext());
            panelItems.addView(itemView);
            itemView.button.setText(fundStage.desc);
            itemView.button.setTag(fundStage);
            itemView.button.setOnClickListener(onClickItems);

        }
    }


}
