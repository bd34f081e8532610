/*
 * Hosts video cells, each a RelativeLayout wrapping a SurfaceView and a stats TextView, and
 * arranges them full-screen or as small cells on the left edge. mUidList holds the uids in layout
 * order and mUserViewList maps each uid to its cell. The add and remove methods change both
 * together and then call requestGridLayout, which removes all children and re-adds cells by view
 * media type and by phone or tablet. The class is its own Runnable: while the stats manager is
 * enabled it is posted on the main looper every two seconds to fill each cell's stats text, and
 * detaching from the window drops every cell and the pending runnable.
 */
package io.agora.openlive.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenranix.common.MediaConst;

import io.agora.openlive.R;
import io.agora.openlive.stats.StatsData;
import io.agora.openlive.stats.StatsManager;
import io.agora.openlive.utils.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoGridContainer extends RelativeLayout implements Runnable {
    private final static String TAG = "VideoGridContainer";

    /**
     * Capacity the add paths use to decide when to drop or replace a uid.
     */
    private final static int MAX_USER = 2;

    private int mStatMarginBottom;
    private final static int STAT_TEXT_SIZE = 10;
    private final static int STAT_LEFT_MARGIN = 34;

    /**
     * Keyed by uid; a uid in mUidList without an entry here makes layout stop or skip that cell.
     */
    private SparseArray<ViewGroup> mUserViewList = new SparseArray<>(MAX_USER);
    private List<Integer> mUidList = new ArrayList<>(MAX_USER);

    private Handler mHandler;
    private StatsManager mStatsManager;
    private final static int STATS_REFRESH_INTERVAL = 2000; // 2 seconds
    private int viewMediaType;

    /**
     * The uid that local-only mode accepts and remote-only mode rejects; nothing here assigns it
     * again, so it stays 0.
     */
    private int localUid = 0;
    private int connectStatus = 0;

    public VideoGridContainer(Context context) {
        super(context);

        init();
    }

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public VideoGridContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // set VideoGridContainer's backgroud resource.
        setBackgroundResource(R.drawable.live_room_bg);

        mStatMarginBottom = getResources().getDimensionPixelSize(R.dimen.live_stat_margin_bottom);
        // Bound to the main looper, so run executes on the UI thread even when the add methods are
        // called from another thread.
        mHandler = new Handler(getContext().getMainLooper());
    }

    public void setStatsManager(StatsManager statsManager, int viewMediaType) {
        mStatsManager = statsManager;
        this.viewMediaType = viewMediaType;
    }

    public void setViewMediaType(int viewMediaType) {
        this.viewMediaType = viewMediaType;
    }

    /**
     * Dispatches on viewMediaType: local-only keeps a single cell for localUid, remote-only
     * collects non-local uids up to MAX_USER, and any other type uses the connect layout in
     * surfaceVideo1xN. A null surface is ignored.
     */
    public synchronized void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal) {
        Log.i(TAG, "addUserVideoSurface uid:" + uid + ",surface:" + "" + ",isLocal:" + isLocal + ",viewMediaType:" + this.viewMediaType);
        if (surface == null) return;
        // add user 1x1
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {// default 1x1
            // the uid is root uid.
            if (uid != localUid) return;

            // remove int uid.
            if (mUidList.contains(localUid)) {
                // The Integer cast removes by value; remove(int) would remove by position instead.
                mUidList.remove((Integer) localUid);
                mUserViewList.remove(localUid);
            }
            mUidList.add(localUid);

            // A new cell is built on every call, even for a known uid, and it replaces the old
            // cell in the map.
            ViewGroup userView = createVideoView(surface);
            mUserViewList.append(localUid, userView);
            if (mStatsManager != null) {
                mStatsManager.addUserStats(localUid, isLocal);
                if (mStatsManager.isEnabled()) {
                    // remove runnable if it's already existing
                    mHandler.removeCallbacks(this);
                    // trigger next statistics updating
                    mHandler.postDelayed(this, STATS_REFRESH_INTERVAL);
                }
            }

            requestGridLayout();
        }
        // add user 1x2
        else if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_REMOTE) {// default 1x2
            // filter root uid
            if (uid == localUid) return;

            // list is full: drop this uid and return.
            if (mUidList.size() >= MAX_USER) {
                // Example: list [5, 9] and uid 9 arrives again; the size 2 reaches the cap, so uid
                // 9 and its cell are removed and nothing is added, leaving [5], with no relayout
                // on this path.
                mUidList.remove((Integer) uid);
                mUserViewList.remove(uid);
                return;
            }

            if (mUidList.contains(uid)) {
                mUidList.remove((Integer) uid);
                mUserViewList.remove(uid);
            }

            mUidList.add(uid);

            ViewGroup userView = createVideoView(surface);
            mUserViewList.append(uid, userView);

            if (mStatsManager != null) {
                mStatsManager.addUserStats(uid, isLocal);
                if (mStatsManager.isEnabled()) {
                    // remove runnable if it's already existing
                    mHandler.removeCallbacks(this);
                    // trigger next statistics updating
                    mHandler.postDelayed(this, STATS_REFRESH_INTERVAL);
                }
            }

            requestGridLayout();
        }
        // add user 1xN default connect.
        else {
            surfaceVideo1xN(uid, surface, isLocal);
        }
    }

    /**
     * Connect mode: a local video is inserted at the front of mUidList under the uid passed in,
     * and remote videos are appended while there is room.
     */
    private void surfaceVideo1xN(int uid, SurfaceView surface, boolean isLocal) {
        // -1 means nothing is added, 0 means insert at the front, and any other value means append
        // at the end.
        int newUid = -1;

        if (isLocal) {
            // remove old root view
            if (mUidList.contains(0)) {
                mUidList.remove((Integer) 0);
                mUserViewList.remove(0);
            }

            // list is full: drop the first entry
            if (mUidList.size() == MAX_USER) {
                // remove(int) removes by position, dropping the first entry and then its cell.
                mUserViewList.remove(mUidList.remove(0));
            }

            newUid = 0;
        } else {
            // Example with MAX_USER 2 and list [0, 7]: remote uid 9 finds size 2, newUid stays -1
            // and nothing changes; remote uid 7 is removed first, size drops to 1, and it is
            // appended again with a fresh cell, giving [0, 7].
            if (mUidList.contains(uid)) {
                mUidList.remove((Integer) uid);
                mUserViewList.remove(uid);
            }

            if (mUidList.size() < MAX_USER) {
                newUid = uid;
            }
        }

        if (newUid == 0) {
            mUidList.add(0, uid);
        } else if (newUid != -1) {
            mUidList.add(uid);
        }

        if (newUid != -1) {
            ViewGroup userView = createVideoView(surface);
            mUserViewList.append(uid, userView);

            if (mStatsManager != null) {
                mStatsManager.addUserStats(uid, isLocal);
                if (mStatsManager.isEnabled()) {
                    // remove runnable if it's already existing
                    mHandler.removeCallbacks(this);
                    // trigger next statistics updating
                    mHandler.postDelayed(this, STATS_REFRESH_INTERVAL);
                }
            }

            requestGridLayout();
        }
    }


    /**
     * Acts on the cell stored under uid 0: enabled hides its surface (child 0) and shows the
     * launcher image as background, disabled clears the background and shows the surface again.
     * Such a cell must exist.
     */
    public void refreshLocalVideo(boolean enabled) {
        ViewGroup root = mUserViewList.get(0);
        if (enabled) {
            root.setBackgroundResource(R.drawable.ic_launcher);
            root.getChildAt(0).setVisibility(View.GONE);

        } else {
            root.setBackground(null);
            root.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    private ViewGroup createVideoView(SurfaceView surface) {
        RelativeLayout userView = new RelativeLayout(getContext());
        // IDs come from hashCode so that invisibleStatistics and run can find the stats TextView
        // with findViewById(container.hashCode()).
        userView.setId(surface.hashCode());
        userView.addView(surface, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView statsView = new TextView(getContext());
        statsView.setId(userView.hashCode());
        // A strip 80 pixels tall at the bottom of the cell, raised by the margin dimension read in
        // init.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.bottomMargin = mStatMarginBottom;
        params.leftMargin = STAT_LEFT_MARGIN;
        statsView.setTextColor(Color.WHITE);
        statsView.setTextSize(STAT_TEXT_SIZE);
        userView.addView(statsView, params);

        return userView;
    }

    /**
     * A local removal only clears the uid-0 entry; otherwise the given uid is removed. Stats for
     * uid are dropped in both cases, and the refresh runnable is cancelled once no cells remain on
     * screen.
     */
    public void removeUserVideo(int uid, boolean local) {
        if (local && mUidList.contains(0)) {
            mUidList.remove((Integer) 0);
            mUserViewList.remove(0);
        } else if (mUidList.contains(uid)) {
            mUidList.remove((Integer) uid);
            mUserViewList.remove(uid);
        }

        mStatsManager.removeUserStats(uid);

        requestGridLayout();

        if (getChildCount() == 0) {
            // remove runnable
            mHandler.removeCallbacks(this);
        }
    }

    public void refreshStatistics(boolean enabled) {
        if (enabled) {
            // remove runnable if it's already existing
            mHandler.removeCallbacks(this);
            // trigger statistics updating right now
            mHandler.postDelayed(this, 0);
        } else {
            invisibleStatistics();
        }
    }

    /**
     * Hides and blanks the stats text of each cell that is currently a child; cells in the map
     * that are not laid out are untouched.
     */
    private void invisibleStatistics() {
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            RelativeLayout container = (RelativeLayout) getChildAt(i);
            TextView statsInfo = container.findViewById(container.hashCode());
            statsInfo.setVisibility(View.GONE);
            statsInfo.setText("");
        }
    }

    // tricky know, first view occupy the full screen.
    private synchronized void requestGridLayout() {
        // remove all views from container
        removeAllViews();

        // re-add all the views into container according to the current user video size.
        layout(mUidList.size(), WindowUtil.isTablet(getContext()));
    }

    /**
     * Stops when the list is empty or the first uid has no cell, which leaves the container empty
     * because requestGridLayout has already removed all children.
     */
    private synchronized void layout(int size, boolean tablet) {
        Log.i(TAG, "layout size:" + size + "," + mUidList.toString());
        if (size == 0) return;
        ViewGroup fitsV = mUserViewList.get(mUidList.get(0));
        if (fitsV == null) {
            Log.i(TAG, "layout fitsV is null ");
            return;
        }

        if (tablet) {
            tabbleView(size);
        } else {
            phoneView(size);
        }
    }

    /**
     * In connect mode cells are added from the last position down, so later children draw on top:
     * position 1 fills the container, position 0 becomes a small cell at index 1, and positions 2
     * and up become small cells at their own index. Example: list [0, 7] puts uid 7 full-screen
     * and uid 0 in a small cell just below the top margin.
     */
    public void tabbleView(int size) {
        Log.i(TAG, "tabbleView:" + size + ",viewMediaType:" + this.viewMediaType);
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {
            addView(mUserViewList.get(0), getParam(true, 0, true));
        } else if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_REMOTE) {
            int uid = findRemoteUid(size);
            ViewGroup viewGroup = mUserViewList.get(uid);
            if (viewGroup != null) {
                addView(viewGroup, getParam(true, 0, true));
            }
        } else {
            if (size > 1) {
                for (int i = size - 1; i >= 0; i--) {
                    ViewGroup smallView = mUserViewList.get(mUidList.get(i));
                    if (smallView != null) {
                        if (i == 1) { // i == 1
                            addView(mUserViewList.get(mUidList.get(i)), getParam(true, 0, true));
                        } else if (i == 0) { // i == 0
                            addView(mUserViewList.get(mUidList.get(i)), getParam(false, i + 1, true));
                        } else {
                            addView(mUserViewList.get(mUidList.get(i)), getParam(false, i, true));
                        }
                    }
                }
            } else {
                addView(mUserViewList.get(mUidList.get(0)), getParam(true, 0, true));
            }
        }
    }

    /**
     * Connect mode adds position 1 full-screen and positions 2 and up as small cells, then adds
     * position 0 last as a small cell at index 1, so it draws above the full-screen remote. The
     * other two modes show one full-screen cell.
     */
    public void phoneView(int size) {
        Log.i(TAG, "phoneView:" + size + ",viewMediaType:" + this.viewMediaType);
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {
            addView(mUserViewList.get(0), getParam(true, 0, false));
        } else if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_REMOTE) {
            int uid = findRemoteUid(size);
            ViewGroup viewGroup = mUserViewList.get(uid);
            if (viewGroup != null) {
                addView(viewGroup, getParam(true, 0, false));
            }
        } else {
            // connection.
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    ViewGroup smallView = mUserViewList.get(mUidList.get(i));
                    if (smallView != null) {
                        if (i == 1) {
                            addView(mUserViewList.get(mUidList.get(i)), getParam(true, 0, false));
                        } else {
                            addView(mUserViewList.get(mUidList.get(i)), getParam(false, i, false));
                        }
                    }
                }

                addView(mUserViewList.get(mUidList.get(0)), getParam(false, 1, false));
            } else {
                addView(mUserViewList.get(mUidList.get(0)), getParam(true, 0, false));
            }
        }
    }

    /**
     * Returns the first nonzero uid among the first count entries, or 0 when all are 0, in which
     * case the uid-0 cell is shown if there is one.
     */
    private int findRemoteUid(int count) {
        for (int i = 0; i < count; i++) {
            if (mUidList.get(i) != 0) {
                return mUidList.get(i);
            }
        }

        return 0;
    }

    private RelativeLayout.LayoutParams getParam(boolean full, int index, boolean tablet) {
        // height holds the screen width and width holds the screen height, and the sizes below are
        // computed from them under these names.
        int height = WindowUtil.getScreenWidth(getContext());
        int width = WindowUtil.getScreenHeight(getContext());

        Log.i(TAG, "getParam full:" + full + ",position:" + index + ","+ height +","+ width);
        RelativeLayout.LayoutParams param;
        if (full) {
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            if (tablet) {
                // Tablet cells are a sixth of the screen width wide and 35% of the screen height
                // tall; phone cells are a third of the screen width wide and a quarter of the
                // screen height tall.
                param = new RelativeLayout.LayoutParams(height / 6, (int) (width * 0.35));
            } else {
                param = new RelativeLayout.LayoutParams(height/3, width / 4);
            }
            // Cells stack down the left edge: index 1 gets only the top margin dimension, and each
            // further index is a third of the screen height lower. Example: screen height 1920
            // adds (2-1)*1920/3 = 640 pixels for index 2.
            param.topMargin = (index-1)*width/3+getResources().getDimensionPixelOffset(R.dimen.videocell_margin_top);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }

        return param;
    }

    // when out the videochat will run.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing on detach drops all cells and uids, so a reattached container starts empty and
        // needs its surfaces added again.
        clearAllVideo();
    }

    private void clearAllVideo() {
        Log.i(TAG,"clearAllVideo");
        removeAllViews();
        mUserViewList.clear();
        mUidList.clear();
        // remove runnable
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Returning without reposting ends the refresh loop until refreshStatistics or an add call
        // posts it again.
        if (mStatsManager == null || !mStatsManager.isEnabled()) return;

        // set visibility.
        final int N = getChildCount();
        // Each child shows the stats of the uid its cell is kept under, whatever the child order.
        for (int i = 0; i < N; i++) {
            RelativeLayout container = (RelativeLayout) getChildAt(i);
            TextView statsInfo = container.findViewById(container.hashCode());
            statsInfo.setVisibility(View.VISIBLE);
            if (statsInfo != null) {
                // indexOfValue compares by reference; a negative index or missing stats leaves the
                // previous text in place.
                int index = mUserViewList.indexOfValue(container);
                StatsData data = index < 0 ? null : mStatsManager.getStatsData(mUserViewList.keyAt(index));
                String text = data == null ? null : data.toString();
                if (text != null) {
                    statsInfo.setText(text);
                }
            }
        }
        // next
        mHandler.postDelayed(this, STATS_REFRESH_INTERVAL);
    }

    /**
     * Only stored and returned here; it has no effect on layout or stats.
     */
    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus=connectStatus;
    }
}
