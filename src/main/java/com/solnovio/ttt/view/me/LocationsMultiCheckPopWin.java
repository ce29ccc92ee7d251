/*
 * Bottom pop-up that fetches a location list from /static/prefer_locs.json and lets the user
 * select several of them. The ids passed to the constructor go into selOldItemIds before initItems
 * sends the request, so that the callback can mark those locations as already chosen. Each
 * location becomes an ItemView button whose tag holds its Tag, and the shared click handler adds
 * it to or drops it from selItems by id. Each button's selected state matches its Tag's membership
 * in selItems, which is the result callers read.
 */
package com.solnovio.ttt.view.me;

import android.content.Context;
import android.view.View;

import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetStaticResourceRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class LocationsMultiCheckPopWin extends MultiCheckPopBaseWin {


    /**
     * Chosen locations, held at most once per id because every insert is preceded by an id search.
     */
    public List<Tag> selItems = new ArrayList<Tag>();
    /**
     * Ids chosen before opening; these are used only to preselect buttons when the list arrives.
     */
    public List<Long> selOldItemIds = new ArrayList<Long>();


    /**
     * A null or empty checkedItemIds means no location starts selected.
     */
    public LocationsMultiCheckPopWin(Context ctx, List<Long> checkedItemIds) {
        super(ctx);
        if(checkedItemIds!=null && checkedItemIds.size()>0)
            selOldItemIds.addAll(checkedItemIds);
        initItems();
    }


    View.OnClickListener onClickItems ;

    protected void initItems(){
        onClickItems  = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tag categroy = (Tag) v.getTag();
                // The selected state on the button picks the branch: deselect and remove, or
                // select and add.
                if(v.isSelected()){
                    Tag existOne = null;
                    for(Tag c : selItems){
                        // Entries are compared by id, not by reference, since each response yields
                        // fresh Tag objects.
                        if(c.id!=null && c.id.equals(categroy.id))
                        {
                            existOne = c;
                            break;
                        }
                    }

                    if(existOne!=null )
                    {
                        selItems.remove(existOne);
                    }

                    v.setSelected(false);
                }else{
                    Tag existOne = null;
                    for(Tag c : selItems){
                        if(c.id!=null && c.id.equals(categroy.id))
                        {
                            existOne = c;
                            break;
                        }
                    }

                    if(existOne==null)
                        selItems.add(categroy);

                    v.setSelected(true);
                }
            }
        } ;

        // The handler is built with the same path as the request and gets an isCache flag along
        // with each response.
        NetworkManager.startQuery(new GetStaticResourceRequest("/static/prefer_locs.json", null), new CacheJsonResponseHandler(getContext(),"/static/prefer_locs.json"){
            @Override
            public boolean onSuccessJson(JsonElement response, boolean isCache) {
                if(response!=null){
                    List<Tag> locations =  GSONUtil.getGsonInstence().fromJson(response,new TypeToken<List<Tag>>(){}.getType());

                    // The old buttons are removed first so that a repeated callback rebuilds the
                    // list, while selections already in selItems stay and are not duplicated.
                    panelItems.removeAllViews();

                    if(locations!=null && locations.size()>0){
                        for (Tag tag: locations){
                            ItemView itemView = new ItemView(getContext());
                            panelItems.addView(itemView);
                            itemView.button.setText(tag.name);
                            itemView.button.setTag(tag);
                            itemView.button.setOnClickListener(onClickItems);

                            // preselect the items that were checked before
                            for(Long id : selOldItemIds){
                                // Example: if the constructor got ids [2] and the response holds
                                // tags 1 and 2, only the second button starts selected and its Tag
                                // is added once.
                                if(id !=null && id.equals(tag.id))
                                {
                                    itemView.button.setSelected(true);
                                    boolean alreadySelected = false;
                                    for(Tag c : selItems){
                                        if(c.id!=null && c.id.equals(tag.id))
                                        {
                                            alreadySelected = true;
                                            break;
                                        }
                                    }
                                    if(!alreadySelected)
                                        selItems.add(tag);
                                    break;
                                }
                            }
                        }
                    }

                    // Reached only for a non-null response; otherwise the loading panel stays
                    // visible.
                    showDataPanel();
                }

                return false;
            }
        });
    }
}
