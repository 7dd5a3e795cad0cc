/*
 * Reads the signal strength of one cell connection from the platform TelephonyManager.
 * getCurrentConnectionInfo walks all reported cells and wraps the first GSM, CDMA or LTE entry
 * with its dBm reading in a CellSignalInfo. It returns null only when the cell list itself is
 * null; every other failure yields type Unknown with 0 dBm.
 */
package com.alnonor.mobile.net;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alnonor.mobile.VerifiedMobileApplication;

import java.util.List;

public class TelephonySignalHelper
{
    public enum CellNetworkType  { GSM, CDMA, LTE, Unknown }

    private static final String TAG = "TelephonySignalHelper";

    public static class CellSignalInfo
    {
        public final CellNetworkType type;
        public final int SignalStrengthInDBM;
        public CellSignalInfo(CellNetworkType type, int SignalStrengthInDBM)
        {
            this.type = type;
            this.SignalStrengthInDBM = SignalStrengthInDBM;
        }
    }

    public static CellSignalInfo getCurrentConnectionInfo()
    {
        try {
            final TelephonyManager tm = (TelephonyManager) VerifiedMobileApplication.getContext().getSystemService(VerifiedMobileApplication.getContext().TELEPHONY_SERVICE);
            // getAllCellInfo needs API 17 (JELLY_BEAN_MR1), so older devices go straight to the
            // Unknown result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final List<CellInfo> cellInfoArray = tm.getAllCellInfo();
                // A null list is passed on as null, unlike the other failure paths, so callers
                // must check for both.
                if (cellInfoArray == null) return null;
                // List order decides the result: the first matching entry wins, and entries of
                // other cell types are skipped.
                for (CellInfo info : cellInfoArray) {
                    if (info instanceof CellInfoGsm) {
                        CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                        return new CellSignalInfo(CellNetworkType.GSM, gsm.getDbm());
                    } else if (info instanceof CellInfoCdma) {
                        CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                        return new CellSignalInfo(CellNetworkType.CDMA, cdma.getDbm());
                    } else if (info instanceof CellInfoLte) {
                        CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                        return new CellSignalInfo(CellNetworkType.LTE, lte.getDbm());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unable to obtain cell signal information", e);
        }
        // Reached on older API levels, after any exception, or when no entry is GSM, CDMA or LTE.
        return new CellSignalInfo(CellNetworkType.Unknown, 0);
    }

}
