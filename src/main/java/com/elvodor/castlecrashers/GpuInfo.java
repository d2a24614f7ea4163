package com.elvodor.castlecrashers;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

final class GpuInfo {
    private GpuInfo() {
    }

    /** True on a Qualcomm SoC (Adreno GPU), from what the device reports. */
    static boolean isAdreno(Context c) {
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : Build.HARDWARE;
        // Qualcomm SoCs report "QTI" (or "Qualcomm") as manufacturer and "qcom" as hardware.
        return soc != null && soc.toLowerCase(Locale.ROOT).matches("qti|qualcomm|qcom");
    }
}
