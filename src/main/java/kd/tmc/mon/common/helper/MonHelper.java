package kd.tmc.mon.common.helper;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Emptiness tests: null, blank text and empty arrays, collections and maps are empty.
 */
public class MonHelper {

    public static boolean isEmpty(Object value) {
        return EmptyUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return EmptyUtil.isNoEmpty(value);
    }
}
