/*
 * Implements the incubator filter panel: it builds one FilterGroupView per incubator group from
 * FilterService's options and returns the chosen items through OnSubmitListener. Options come from
 * the service's memory if already present. Otherwise they are loaded through a caching JSON
 * handler, falling back first to a bundled asset. Selections passed to refreshSelections are
 * remembered, so they can be applied again whenever the group views are rebuilt after options
 * arrive.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.FilterService;
import com.solnovio.ttt.utils.AssetUtils;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class IncubatorFilterView extends FrameLayout{

    private Button btnSubmit;
    private ViewGroup panelFiltersContainer;
    private FilterService.FilterOptions filterOptions;
    private ReqGetStartupsList reqGetStartupsList;
    /**
     * The last selections given to refreshSelections. They are kept so that a later rebuild in
     * onSuccessJson can restore them.
     */
    private List<FilterService.FilterGroup> selectedFilters;

    private OnSubmitListener onSubmitListener;

    public interface OnSubmitListener{
        public void onSubmit(List<FilterService.FilterGroup> filters);
    }

    public IncubatorFilterView(Context context) {
        super(context);
        init();
    }

    public IncubatorFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncubatorFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
        this.onSubmitListener = onSubmitListener;
    }

    /**
     * Loading is started from every constructor, so the panel fills itself as soon as it exists.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.incubator_filter_view, this);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        panelFiltersContainer = (ViewGroup)findViewById(R.id.panelFiltersContainer);

        ViewUtils.onTouchStyleHelper(btnSubmit);
        btnSubmit.setOnClickListener(onClickBtnSubmit);

        loadFilterOptions();
    }

    /**
     * Matches each group view to the selected group with the same key and restores its items.
     * Views with no match get null, which takes the empty path in setSelectedItems. For example, a
     * selection with key k and option x marks x in the view for group k only.
     */
    public void refreshSelections(List<FilterService.FilterGroup> selFilters){
        if (selFilters ==  null){
            selFilters = new ArrayList<>();
        }
        this.selectedFilters = selFilters;
        for (int i = 0 ; i < panelFiltersContainer.getChildCount(); i ++){
            FilterGroupView view = (FilterGroupView)panelFiltersContainer.getChildAt(i);
            FilterService.FilterGroup filterGroup = view.getFilterGroup();
            FilterService.FilterGroup selFilter = null;
            if (selFilters != null){
                for (FilterService.FilterGroup fg : selFilters){
                    if (filterGroup.key.equals(fg.key)){
                        selFilter = fg;
                        break;
                    }
                }
            }
            view.setSelectedItems(selFilter==null?null:selFilter.options);
        }
    }

    private void loadFilterOptions(){
        final FilterService filterService = FilterService.getInstance();
        filterOptions = filterService.getFilterOptions();
        if (filterOptions == null){
            // The handler is keyed by "/filterOptions". When it has no cached value for that key,
            // onStart feeds the bundled data/filters.json through onSuccessJson as if it came from
            // cache, so the panel is filled before any response arrives.
            FilterService.getInstance().loadFilter(getContext(), new CacheJsonResponseHandler(getContext(), "/filterOptions"){
                @Override
                public boolean onStart() {
                    boolean ret = super.onStart();
                    if (!hasCacheValue()){
                        onSuccessJson(AssetUtils.readAsJsonElement(context, "data/filters.json"), true);
                    }
                    return ret;
                }

                @Override
                public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                    // Each delivered response replaces the stored options, rebuilds all group
                    // views, and then reapplies the remembered selections, since rebuilding drops
                    // the button states.
                    filterOptions = GSONUtil.getGsonInstence().fromJson(response, FilterService.FilterOptions.class);
                    filterService.setFilterOptions(filterOptions);
                    initFilterOptionsView();
                    refreshSelections(selectedFilters);
                    return false;
                }
            });
        }else{
            initFilterOptionsView();
        }
    }

    private void initFilterOptionsView(){
        // Clears existing views first, so an empty or missing incubator list leaves the panel
        // blank.
        panelFiltersContainer.removeAllViews();
        if (filterOptions.incubator == null || filterOptions.incubator.size() == 0) return;
        for (FilterService.FilterGroup filterGroup : filterOptions.incubator){
            FilterGroupView view = new FilterGroupView(getContext());
            view.setFilterGroup(filterGroup);
            panelFiltersContainer.addView(view);
        }
    }

    private View.OnClickListener onClickBtnSubmit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a new FilterGroup per view with at least one selected item, copying key and
            // label and putting only the selected items in options. Groups with nothing selected
            // are left out, so an empty list means no filters. The listener is optional.
            List<FilterService.FilterGroup> filters = new ArrayList<>();
            for (int i = 0 ; i < panelFiltersContainer.getChildCount(); i ++){
                FilterGroupView  view = (FilterGroupView)panelFiltersContainer.getChildAt(i);
                List<FilterService.FilterItem> selected =  view.getSelected();
                if (selected.size() == 0 || selected.size() == 0){
                    continue;
                }
                FilterService.FilterGroup filterGroup = view.getFilterGroup();
                FilterService.FilterGroup selectedFilters = new  FilterService.FilterGroup();
                selectedFilters.key = filterGroup.key;
                selectedFilters.label = filterGroup.label;
                selectedFilters.options = selected;
                filters.add(selectedFilters);
            }
            if (onSubmitListener != null) onSubmitListener.onSubmit(filters);
        }
    };
}
