package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Provides global access to the rollout state.
 */
public class RolloutManager {

    private static RolloutStage state;
    private static RolloutStage cachedState;
    private static final String TAG = RolloutManager.class.getSimpleName();

    /**
     * Apply the rollout to this device
     *
     * @param instanceKey the instance key to be used to assign the device
     * @param condition the condition that selects how the state is decided
     */
    public static void initialize(final Context context, final String instanceKey, final RolloutCondition condition) {
        boolean flowFlag = Apptimize.flowFlag;
        // Default state until a decision is made below.
        state = RolloutStage.EXCLUDED;

        loadCachedState(context);

        final UUID uuid;
        try {
            uuid = UUID.fromString(instanceKey);
        } catch (Exception e) {
            return;
        }

        decide:
        {
            if (condition.skipsBucketing()) {
                // a stored state takes precedence
                if (cachedState != RolloutStage.UNSET) {
                    state = cachedState;
                    if (!flowFlag) { break decide; }
                }
                if (condition.isEligible()) {
                    state = RolloutStage.ROLLING_OUT;
                    if (!flowFlag) { break decide; }
                }
                state = RolloutStage.EXCLUDED;
                if (!flowFlag) { break decide; }
            }

            // a stored state takes precedence
            if (cachedState != RolloutStage.UNSET) {
                state = cachedState;
                if (!flowFlag) { break decide; }
            }

            if (condition.isEligible()) {
                if (isInBucket(uuid, RolloutStage.ROLLING_OUT)) {
                    state = RolloutStage.ROLLING_OUT;
                } else {
                    state = RolloutStage.NOT_IN_BUCKET;
                }

                if (state != RolloutStage.ROLLING_OUT) { break decide; }
                if (!isInBucket(uuid, RolloutStage.ENABLED)) { break decide; }
                state = RolloutStage.ENABLED;
                if (!flowFlag) { break decide; }
            }

            if (isInBucket(uuid, RolloutStage.DISABLED)) {
                state = RolloutStage.DISABLED;
                if (!flowFlag) { break decide; }
            }
            if (isInBucket(uuid, RolloutStage.ENABLED)) {
                state = RolloutStage.ENABLED;
            }
        }

        SdkLog.debugLocal(TAG, strings[0] + state.getValue());
    }

    /**
     * @return an integer describing the user's state
     */
    public static int getStateValue() {
        return state.getValue();
    }

    /**
     * @return a boolean describing whether the user is rolling out
     */
    public static boolean isRollingOut() {
        return state == RolloutStage.ROLLING_OUT
                || state == RolloutStage.ENABLED;
    }

    /**
     * @return a boolean describing whether the user is disabled
     */
    public static boolean isDisabled() {
        return state == RolloutStage.DISABLED;
    }

    /**
     * @return a boolean describing whether the user is enabled
     */
    public static boolean isEnabled() {
        return state == RolloutStage.ENABLED;
    }

    /**
     * @param bucketId a unique identifier used to place the user in a bucket
     * @param stage the stage whose fraction is the upper bound for the bucket
     * @return true if the user is in the bucket
     */
    private static boolean isInBucket(final UUID bucketId, final RolloutStage stage) {
        if (cachedState == stage) {
            return true;
        } else {
            // Isolate the last 28 bits of the UUID to get a double that is between 0 and 1.
            final double bucketValue = (bucketId.getLeastSignificantBits() & 0x0FFFFFFF) / (double)0x0FFFFFFF;
            final double threshold = stage.getFraction();
            return bucketValue < threshold;
        }
    }

    private static void loadCachedState(Context context) {
        // Set a default value in case the value isn't available.
        boolean flowFlag = Apptimize.flowFlag;
        cachedState = RolloutStage.UNSET;
        long storedValue = cachedState.getValue();

        final String stateStr = ConfigInitializer.readFile(new File(strings[4], strings[3]));

        if (stateStr != null) {
            try {
                storedValue = Long.parseLong(stateStr);
            } catch (Exception e) {
                SdkLog.info(TAG, strings[1] + stateStr, e);
            }
        }

        for (final RolloutStage stage : RolloutStage.values()) {
            if (stage.getValue() == storedValue) {
                cachedState = stage;
                if (!flowFlag) { break; }
            }
            if (flowFlag) { break; }
        }

        if (stateStr != null) {
            SdkLog.debugLocal(TAG, strings[2] + cachedState.getValue());
        }
    }

    private static final String[] strings;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
        state = RolloutStage.UNSET;
        cachedState = RolloutStage.UNSET;
    }

    /**
     * Each character is XOR-ed with a key that repeats every five characters.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0: {
                    key = 79;
                    break;
                }
                case 1: {
                    key = 94;
                    break;
                }
                case 2: {
                    key = 26;
                    break;
                }
                case 3: {
                    key = 117;
                    break;
                }
                default: {
                    key = 34;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
