/*
 * Reads device identifiers from the TelephonyManager, returning an empty list or null instead of
 * throwing when they cannot be read.
 */
package d.b.a.c.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceIdUtil {

    private static List<String> collectImeis(Context context) {
        List<String> result = new ArrayList<>();

        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getPhoneCount and getImei exist only from API 26, so older devices go straight to
            // the fallback.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int phoneCount = tMgr.getPhoneCount();

                for (int i = 0; i < phoneCount; ++i) {
                    // Each slot's value is added as returned, without a null check.
                    result.add(tMgr.getImei(i));
                }
            }

            // Fall back to the legacy device id when no IMEI could be read
            if (result.isEmpty()) {
                String deviceId = tMgr.getDeviceId();
                if (deviceId != null) {
                    result.add(deviceId);
                }
            }
        } catch (Throwable e) {
        }

        // Any error, such as a missing phone-state permission, ends collection early and returns
        // whatever was added so far, possibly nothing.
        return result;
    }

    public static List<String> getImeis(Context context) {
        return collectImeis(context);
    }

    public static String getDeviceId(Context context) {
        return readDeviceId(context);
    }

    private static String readDeviceId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            return telephonyManager.getDeviceId();
        } catch (Throwable e) {
            // Any failure here yields null.
            return null;
        }
    }
}
