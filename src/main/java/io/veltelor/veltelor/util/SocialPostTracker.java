/*
 * Tracks the outcome of one post sent to several social networks. The constructor counts the
 * selected networks from an indicator string. onIndicatorUpdate records each network's success or
 * failure and notifies the SocialPostListener with progress, then a final result followed by a
 * retry request or completion. mFinished becomes true once successes plus failures reach
 * networkCount, whether in the constructor, in onIndicatorUpdate or in disableIndicator.
 * buildSnapshot exposes the current state.
 */
package io.veltelor.veltelor.util;

import android.util.Log;

import io.veltelor.veltelor.social.pinterest.PinterestBoards;
import io.veltelor.veltelor.social.twitter.TwitterManager;

import java.io.Serializable;
import java.util.ArrayList;

public class SocialPostTracker implements TwitterManager.IndicatorListener,
        PinterestBoards.BoardListener, Serializable {
    /**
     * Positional string in which '1' marks a selected network; per the switches below, index 0 is
     * INDICATOR_FACEBOOK, 1 INDICATOR_INSTAGRAM, 2 INDICATOR_TWITTER, 3 INDICATOR_TUMBLR and 5
     * INDICATOR_PINTEREST.
     */
    private String indicatorBits;
    private Long postId;
    private SocialPostListener listener;
    private ArrayList<String> successfulNetworks;
    private ArrayList<String> failedNetworks;
    private int networkCount;
    private boolean mFinished;

    public SocialPostTracker(String indicatorBits) {
        this.indicatorBits = indicatorBits;
        successfulNetworks = new ArrayList<>();
        failedNetworks = new ArrayList<>();
        // Only the first seven characters are read: "0010100" selects indices 2 and 4, giving
        // networkCount 2 with one success already recorded.
        for (int i = 0; i < this.indicatorBits.length(); i++) {
            if (i == 7) {
                break;
            }
            if (this.indicatorBits.charAt(i) == '1') {
                networkCount++;
                if (i == 4) {
                    // WhatsApp is stored as successful right away.
                    successfulNetworks.add("INDICATOR_WHATS_APP");
                }
            }
        }
        // This is true at once when the only selected network is the pre-counted one, as with
        // "0000100".
        if (networkCount == successfulNetworks.size()) {
            mFinished = true;
        }
    }

    @Override
    public void onIndicatorUpdate(String indicator, boolean success) {
        Log.i("VELTELOR_LOG", "OnCallBack from SocialMedia: " + indicator);
        if (success) {
            successfulNetworks.add(indicator);
        } else {
            failedNetworks.add(indicator);
        }

        // With "1000100" (count 2, one pre-counted success), a failure for INDICATOR_FACEBOOK
        // reaches 2, so onResult fires and then onRetry with "0000100". onComplete fires only when
        // every counted network has failed, and with no failures only onResult fires.
        if (successfulNetworks.size() + failedNetworks.size() == networkCount) {
            // Completed
            mFinished = true;
            // Without a listener the counts still update and mFinished is still set, but no
            // callback is replayed later when a listener is attached.
            if (listener != null) {
                listener.onResult(new SuccessResult(indicator, success, successfulNetworks.size(), networkCount, failedNetworks));
                if (networkCount != failedNetworks.size()) {
                    if (!failedNetworks.isEmpty()) {
                        listener.onRetry(postId, buildFailedIndicators());
                    }
                } else {
                    listener.onComplete(postId);
                }
            }

        } else if (listener != null) {
            listener.onProgress(new ProgressResult(indicator, success,
                    successfulNetworks.size(), networkCount));
        }
    }

    /**
     * The snapshot holds the same list objects as the tracker, so later updates show through it,
     * while completedCount is fixed at the moment of the call.
     */
    public PostSnapshot buildSnapshot() {
        return new PostSnapshot(indicatorBits, successfulNetworks, failedNetworks, mFinished, networkCount);
    }

    public void setListener(SocialPostListener listener) {
        this.listener = listener;
    }

    public void setPostId(Long id) {
        this.postId = id;
    }

    public Long getPostId() {
        return postId;
    }

    /**
     * Indicators outside these four cases leave the bits unchanged but still lower networkCount,
     * and neither list is changed.
     */
    public void disableIndicator(String indicator) {
        StringBuilder builder = new StringBuilder(indicatorBits);
        switch (indicator) {
            case "INDICATOR_FACEBOOK":
                builder.setCharAt(0, '0');
                break;
            case "INDICATOR_INSTAGRAM":
                builder.setCharAt(1, '0');
                break;
            case "INDICATOR_TWITTER":
                builder.setCharAt(2, '0');
                break;
            case "INDICATOR_PINTEREST":
                builder.setCharAt(5, '0');
                break;
        }
        indicatorBits = builder.toString();

        networkCount--;
        // Two networks with one success, after disabling the other, gives 1 == 1, so finished; so
        // does one that already failed, as in onIndicatorUpdate.
        mFinished = networkCount == successfulNetworks.size() + failedNetworks.size();

    }

    public boolean hasNoNetworks() {
        return networkCount == 0;
    }

    public int getNetworkCount() {
        return networkCount;
    }

    // Indicator string with the bits of the failed networks cleared
    public String buildFailedIndicators() {
        StringBuilder builder = new StringBuilder(indicatorBits);
        for (String network : failedNetworks) {
            switch (network) {
                case "INDICATOR_FACEBOOK":
                    builder.setCharAt(0, '0');
                    break;
                case "INDICATOR_INSTAGRAM":
                    builder.setCharAt(1, '0');
                    break;
                case "INDICATOR_TWITTER":
                    builder.setCharAt(2, '0');
                    break;
                case "INDICATOR_TUMBLR":
                    builder.setCharAt(3, '0');
                    break;
                case "INDICATOR_PINTEREST":
                    builder.setCharAt(5, '0');
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * As a non-static inner class, each instance holds a reference to its tracker, so serializing
     * it also serializes the tracker.
     */
    public class PostSnapshot implements Serializable {
        public int completedCount;
        public String indicatorBits;
        public ArrayList<String> successfulNetworks;
        public ArrayList<String> failedNetworks;
        public boolean finished;
        public int networkCount;

        public PostSnapshot(String indicatorBits, ArrayList<String> successfulNetworks,
                            ArrayList<String> failedNetworks, boolean finished, int networkCount) {
            this.indicatorBits = indicatorBits;
            this.successfulNetworks = successfulNetworks;
            this.failedNetworks = failedNetworks;
            this.finished = finished;
            this.networkCount = networkCount;
            this.completedCount = successfulNetworks.size() + failedNetworks.size();
        }

    }

    public class SuccessResult implements Serializable {
        public boolean success;
        public String network;
        public int successCount;
        public int totalCount;
        /**
         * This is the tracker's own failedNetworks list, not a copy.
         */
        public ArrayList<String> failedNetworks;

        public SuccessResult(String indicator, boolean success, int successCount, int totalCount,
                             ArrayList<String> failedNetworks) {
            this.network = indicator;
            this.success = success;
            this.successCount = successCount;
            this.totalCount = totalCount;
            this.failedNetworks = failedNetworks;
        }
    }

    public class ProgressResult implements Serializable {
        public boolean success;
        public String network;
        public int successCount;
        public int totalCount;

        public ProgressResult(String indicator, boolean success, int successCount, int totalCount) {
            this.network = indicator;
            this.success = success;
            this.successCount = successCount;
            this.totalCount = totalCount;
        }
    }

    /**
     * onRetry receives buildFailedIndicators(), and both callbacks get the id from setPostId,
     * which is null if it was never set.
     */
    public interface SocialPostListener {
        void onProgress(ProgressResult result);

        void onResult(SuccessResult result);

        void onRetry(Long originalPostId, String remainingIndicator);

        void onComplete(Long originalPostId);
    }
}
