/*
 * Exposes device facts read from Build once, when the object is first used, plus the mobile
 * network operator name, which is looked up on each call. @JvmStatic lets Java call all of them as
 * static members.
 */
package core.lib.system

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

object Device {
    @JvmStatic
    val brand: String = Build.BRAND
    @JvmStatic
    val isEmulator: Boolean = false
    @JvmStatic
    val manufacturer: String = Build.MANUFACTURER
    @JvmStatic
    val model: String = Build.MODEL

    @JvmStatic
    val androidVersion: String? = Build.VERSION.RELEASE
    @JvmStatic
    val sdkVersion: Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getNetwork(context: Context): String {
        // Needs a Context, so this cannot be a stored value like the Build fields above.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperatorName
    }
}
