/*
 * Shows a list of items in a GridView and can load further pages through local broadcasts. The
 * grid comes from a layout with R.id.grid, and its adapter is built in onViewCreated. The adapter
 * calls back into createItemView and createHeaderView for each view. When incremental loading is
 * on and a view is built near the end of the list, startIncrementalLoading broadcasts a request
 * carrying offset and limit under the request action. The receiver on the result action then hands
 * the result's extras to addMoreData, and a result that adds no items marks loading complete.
 * setIncrementalLoadingWithAction must be called before onViewCreated, because that is where the
 * receiver is registered.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.talnemex.baselib.R;
import com.talnemex.utils.GridAdapterBase;

import java.util.List;

public abstract class FragmentGridBase<T> extends BaseLibUiFragment implements AdapterView.OnItemClickListener {
    /**
     * Null until onViewCreated creates it; onFinishIncrementalLoading refreshes it.
     */
    protected BaseAdapter mAdapter;
    protected LayoutInflater mInflater;
    //default values for number of items on one page and distance from the end at which the next page is requested
    private int mLimit = 10;
    private int mRequestMoreOnPositionFromEnd = 5;
    /**
     * Request and result actions are only ever set together, by setIncrementalLoadingWithAction.
     */
    private String mRequestAction;
    private String mResultAction;

    /**
     * Set once a result adds no items; nothing in this class resets it, so the fragment sends no
     * further requests.
     */
    private boolean mIncrementalLoadingComplete = false;
    protected boolean mIncrementalLoadingEnabled = false;
    /**
     * Stops duplicate requests while one is outstanding, and makes the receiver ignore results
     * when no request is pending.
     */
    private boolean mIncrementalLoadingInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return mInflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a GridView with R.id.grid, or the calls below fail.
        final GridView gridView = (GridView) view.findViewById(R.id.grid);
        mAdapter = createAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setNumColumns(getNumColumns());
        // Registers only if incremental loading was enabled before this point.
        initIncrementalLoadingReceiver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes getItemList directly, so adapter positions must match list
        // indices.
        final T item = getItemList().get(position);
        onItemClick(item);
    }

    protected int getLayoutRes() {
        return R.layout.fragment_grid;
    }

    protected void initIncrementalLoadingReceiver() {
        if (mIncrementalLoadingEnabled) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Results arriving when no request is outstanding are ignored and left
                    // unchanged.
                    if (mIncrementalLoadingInProgress) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            onFinishIncrementalLoading(extras);
                        }
                        //the result is handled here, so action is cleared
                        intent.setAction("");
                    }
                }
            };
            IntentFilter filter = new IntentFilter(mResultAction);
            //receiver is registered with raised priority so it gets the result before other receivers
            registerLocal(receiver, filter, 3);
        }
    }

    protected BaseAdapter createAdapter() {
        return new GridAdapterBase<T>(this);
    }

    protected int getNumColumns() {
        // Column count comes from an integer resource, so resource qualifiers can vary it by
        // configuration.
        return getActivity().getResources().getInteger(R.integer.grid_num_columns);
    }

    /**
     * Sets number of items on page, its optional
     * @param limit number of items to be requested and fetch later
     */
    protected void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * Sets distance from the end of the list at which the next page is requested, its optional
     * @param position number of items near end, when new page should be requested
     */
    protected void setRequestPositionFromEnd(int position) {
        mRequestMoreOnPositionFromEnd = position;
    }

    protected void setIncrementalLoadingWithAction(String requestAction, String resultAction) {
        // If either action is empty the call is ignored and loading stays disabled.
        if (!TextUtils.isEmpty(requestAction) &&
                !TextUtils.isEmpty(resultAction)) {
            mIncrementalLoadingEnabled = true;
            mRequestAction = requestAction;
            mResultAction = resultAction;
        }
    }


    protected abstract View createViewForItem(T item, int position, View convertView, ViewGroup parent);

    protected View createViewForHeader(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public abstract List<T> getItemList();

    protected void onItemClick(T item) {

    }

    protected void addMoreData(Bundle data) {

    }

    public View createItemView(T item, int position, View convertView, ViewGroup parent) {
        // A negative threshold never triggers a request.
        if (mIncrementalLoadingEnabled && !mIncrementalLoadingInProgress && !mIncrementalLoadingComplete &&
                mRequestMoreOnPositionFromEnd >=0 ) {
            final int fullCount = getItemList().size();
            // With 20 items and a threshold of 5, building position 15 gives 20 - 15 = 5, so a
            // request with offset 20 is sent. A threshold of 0 never fires, since a valid position
            // is always below the item count.
            if (fullCount-position <= mRequestMoreOnPositionFromEnd) {
                mIncrementalLoadingInProgress = true;
                startIncrementalLoading(fullCount);
            }
        }
        return createViewForItem(item, position, convertView, parent);
    }

    public View createHeaderView(int position, View convertView, ViewGroup parent) {
        return createViewForHeader(position, convertView, parent);
    }

    protected void startIncrementalLoading(int fullCount) {
        Intent intent = new Intent(mRequestAction);
        Bundle extra = new Bundle();
        // The offset is the current item count, so the next page starts just after the last loaded
        // item.
        extra.putInt("offset", fullCount);
        extra.putInt("limit", mLimit);
        intent.putExtras(extra);
        sendLocalBroadcast(intent);
    }

    public void onFinishIncrementalLoading(Bundle data) {
        // The item count before addMoreData decides the outcome: if the list did not grow, loading
        // is marked complete.
        final int fullCount = getItemList().size();
        addMoreData(data);
        if (getItemList().size() == fullCount) {
            mIncrementalLoadingComplete = true;
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                // The refresh is posted to the UI thread; if the fragment is detached, the grid is
                // not refreshed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        // Cleared in both cases, so a later near-end view can request the next page unless loading
        // was marked complete.
        mIncrementalLoadingInProgress = false;
    }

    public int getNumHeaders() {
        // By default the grid has no headers.
        return 0;
    }

    public int getCountForHeader(int header) {
        return 0;
    }

}
