package io.agora.openlive.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one StatsData per uid (the local user under uid 0) while stats are enabled. The engine
 * fills the data from its callbacks and the video grid reads it for the overlay text.
 */
public class StatsManager {
    private final Map<Integer, StatsData> mDataMap = new HashMap<>();
    private boolean mEnable = false;

    /** Replaces any data already kept for the uid. */
    public synchronized void addUserStats(int uid, boolean ifLocal) {
        StatsData data = ifLocal ? new LocalStatsData() : new RemoteStatsData();
        data.setUid(uid);
        mDataMap.put(uid, data);
    }

    public synchronized void removeUserStats(int uid) {
        mDataMap.remove(uid);
    }

    /** Null for a uid with no data. */
    public synchronized StatsData getStatsData(int uid) {
        return mDataMap.get(uid);
    }

    /**
     * Names of the engine's quality codes: 0 unknown, 1 excellent, 2 good, 3 poor, 4 bad, 5 very
     * bad, 6 down; any other code reads as unknown.
     */
    public String qualityToString(int quality) {
        switch (quality) {
            case 1:
                return "Excellent";
            case 2:
                return "Good";
            case 3:
                return "Poor";
            case 4:
                return "Bad";
            case 5:
                return "Very bad";
            case 6:
                return "Down";
            default:
                return "Unknown";
        }
    }

    public void enableStats(boolean enabled) {
        mEnable = enabled;
    }

    public boolean isEnabled() {
        return mEnable;
    }

    public synchronized void clearAllData() {
        mDataMap.clear();
    }
}
