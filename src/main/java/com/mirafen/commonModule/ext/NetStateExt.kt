/*
 * Reports the device's network state and cellular signal quality through Context extensions and
 * top-level helpers. The connectivity checks read ConnectivityManager's active or per-type
 * NetworkInfo and turn missing info into false or -1. getNetworkType condenses the active
 * connection into a small code (-1, 1, 2, 3, 4 or 5) that getNetTypeStr labels and that
 * getPhoneStateListener takes as its type. That listener turns each signal update into a level
 * from -1 to 3 and passes it to INetStateListener, and the getNetLevel helpers map such a level to
 * an icon or text. Strings resolve through the application context, so none of these helpers takes
 * a Context for them.
 */
package com.mirafen.commonModule.ext

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation

import com.mirafen.commonModule.R
import com.mirafen.commonModule.application.CommonApplication
import com.mirafen.commonModule.common.INetStateListener
import com.mirafen.commonModule.util.LogUtil

private const val TAG = "NetExt"

@SuppressWarnings("deprecation")
fun Context.isNetworkConnected(): Boolean {
    val mConnectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val mNetworkInfo = mConnectivityManager.activeNetworkInfo
    // A null active NetworkInfo means there is no default network, which is reported as false.
    // Otherwise the result is that network's availability flag.
    return if (mNetworkInfo != null) {
        mNetworkInfo.isAvailable
    } else false
}

@SuppressWarnings("deprecation")
fun Context.isMobileConnected(): Boolean {
    val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // getNetworkInfo for a single type can return null, and the elvis turns that into false. This
    // checks the mobile network whether or not it is the active one.
    val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
    return networkInfo?.isAvailable ?: false
}

@SuppressWarnings("deprecation")
fun Context.isWifiConnected(): Boolean {
    val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Same null handling as the mobile check. It checks the Wi-Fi network even when another
    // network is active.
    val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
    return networkInfo?.isAvailable ?: false
}

@SuppressWarnings("deprecation")
fun Context.getConnectedType(): Int {
    val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    // -1 stands for no usable network. Otherwise the raw ConnectivityManager type of the active
    // network is returned, which is a different scale from the codes of getNetworkType.
    if (networkInfo == null || !networkInfo.isAvailable) {
        return -1
    }
    return networkInfo.type
}

fun Context.getOperatorName(): String {
    val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // This is the name stored on the SIM, not the name of the network the device is currently
    // registered on.
    return telephonyManager.simOperatorName
}

/**
 * Checks run in order. No available active network gives -1. A Wi-Fi network that is connected or
 * connecting gives 1, even when mobile data is also up. Otherwise the telephony network type is
 * sorted into 2, 3 or 4, and any value not listed gives 5.
 */
fun Context.getNetworkType(): Int {
    var state: NetworkInfo.State? = null
    val manager: ConnectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetInfo = manager.activeNetworkInfo
    if (activeNetInfo != null && activeNetInfo.isAvailable) {
        val netState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // The state is captured once through also, so both the CONNECTED and CONNECTING tests read
        // the same snapshot.
        if (netState != null && (netState.state.also { state = it }) != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
            return 1
        }
        val telephonyManager =
            this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The codes line up with getNetTypeStr, which labels 2, 3 and 4 as 2G, 3G and 4G; a 5
        // falls through to its fallback text. For example, a telephony type of 13 returns 4.
        return when (telephonyManager.networkType) {
            1, 2, 4, 7, 11 -> 2
            3, 5, 6, 8, 9, 10, 12, 14, 15 -> 3
            13 -> 4
            else -> 5
        }
    }

    return -1
}

/**
 * Builds a listener whose signal handling depends on type, a code from getNetworkType. Codes 2, 3
 * and 4 each use their own scale; any other type neither logs nor reports anything. Each handled
 * update makes one onNetWorkSignalLevel(type, level) call with a level from -1 to 3, then writes
 * an info log. The listener comes back unregistered, so the caller must attach it to a
 * TelephonyManager to receive callbacks.
 */
@SuppressWarnings("all")
fun getPhoneStateListener(
    type: Int,
    iNetStateListener: INetStateListener?
): PhoneStateListener? {
    return object : PhoneStateListener() {
        override fun onCellLocationChanged(location: CellLocation) {
            if (location is GsmCellLocation) {
                val gsmLoc: GsmCellLocation = location
                val cid = gsmLoc.cid
            } else if (location is CdmaCellLocation) {
                val cdmaLoc: CdmaCellLocation = location
                val bid = cdmaLoc.baseStationId
            }
        }

        override fun onServiceStateChanged(serviceState: ServiceState) {
            super.onServiceStateChanged(serviceState)
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            // strength only holds the label for the log line; the level itself goes to the
            // listener. If no branch matches, it stays empty in the log.
            var strength: String? = ""
            val signalStr = signalStrength.toString()
            // Token 9 of the space-split string is the LTE value. A string without an integer
            // there reads as -140, the no-signal level.
            val str: List<String> = signalStr.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            val lte: Int = str.getOrNull(9)?.toIntOrNull() ?: -140 // lte信号强度
            val gsmSignalStrength = signalStrength.gsmSignalStrength
            // Converts the GSM reading to dBm with 2*x-113, so a reading of 10 gives -93. Only the
            // WCDMA branch compares this value; the GSM branch just logs it.
            val asu = gsmSignalStrength * 2 - 113
            when (type) {
                2 -> {
                    // This branch compares the raw reading, not asu. Anything outside 0..98, such
                    // as 99 or a negative value, reports -1. For example, 10 fails >= 16 but
                    // passes >= 8, so it gives level 2.
                    if (gsmSignalStrength in 0..98) {
                        when {
                            gsmSignalStrength >= 16 -> {
                                strength = getString(R.string.common_text_network_great)
                                iNetStateListener?.onNetWorkSignalLevel(type, 3)
                            }
                            gsmSignalStrength >= 8 -> {
                                strength = getString(R.string.common_text_network_good)
                                iNetStateListener?.onNetWorkSignalLevel(type, 2)
                            }
                            gsmSignalStrength >= 4 -> {
                                strength = getString(R.string.common_text_network_moderate)
                                iNetStateListener?.onNetWorkSignalLevel(type, 1)
                            }
                            else -> {
                                strength = getString(R.string.common_text_network_poor)
                                iNetStateListener?.onNetWorkSignalLevel(type, 0)
                            }
                        }
                    } else {
                        strength = getString(R.string.common_text_network_error)
                        iNetStateListener?.onNetWorkSignalLevel(type, -1)
                    }
                    LogUtil.i(TAG, "网络：GSM 信号值：$asu" + "========强度：$strength" + "======Detail:$signalStr")
                }
                3 -> {
                    // The comparisons are strict, so a boundary value drops a level.
                    // gsmSignalStrength 19 gives -75, which is level 2; 20 gives -73, which is
                    // level 3. 99 means unknown and reports level -1.
                    when {
                        gsmSignalStrength == 99 -> {
                            strength = getString(R.string.common_text_network_error)
                            iNetStateListener?.onNetWorkSignalLevel(type, -1)
                        }
                        asu > -75 -> {
                            strength = getString(R.string.common_text_network_great)
                            iNetStateListener?.onNetWorkSignalLevel(type, 3)
                        }
                        asu > -85 -> {
                            strength = getString(R.string.common_text_network_good)
                            iNetStateListener?.onNetWorkSignalLevel(type, 2)
                        }
                        asu > -95 -> {
                            strength = getString(R.string.common_text_network_moderate)
                            iNetStateListener?.onNetWorkSignalLevel(type, 1)
                        }
                        // asu values down to -99 give level 0. Values of -100 and below fall
                        // through to -1; for example, a reading of 6 gives -101.
                        asu > -100 -> {
                            strength = getString(R.string.common_text_network_poor)
                            iNetStateListener?.onNetWorkSignalLevel(type, 0)
                        }
                        else -> {
                            strength = getString(R.string.common_text_network_error)
                            iNetStateListener?.onNetWorkSignalLevel(type, -1)
                        }
                    }
                    LogUtil.i(TAG, "网络：WCDMA 信号值：$asu" + "========强度：$strength" + "======Detail:$signalStr")
                }
                4 -> {
                    // Here the thresholds are inclusive, unlike the WCDMA branch: -85 is level 3
                    // and -86 is level 2. A value below -140 matches no branch, so no level is
                    // reported and the log shows an empty strength. The -140 default itself
                    // reports -1.
                    if (lte >= -85) {
                        strength = getString(R.string.common_text_network_great)
                        iNetStateListener?.onNetWorkSignalLevel(type, 3)
                    } else if (lte >= -95) {
                        strength = getString(R.string.common_text_network_good)
                        iNetStateListener?.onNetWorkSignalLevel(type, 2)
                    } else if (lte >= -105) {
                        strength = getString(R.string.common_text_network_moderate)
                        iNetStateListener?.onNetWorkSignalLevel(type, 1)
                    } else if (lte >= -115) {
                        strength = getString(R.string.common_text_network_poor)
                        iNetStateListener?.onNetWorkSignalLevel(type, 0)
                    } else if (lte >= -140) {
                        strength = getString(R.string.common_text_network_error)
                        iNetStateListener?.onNetWorkSignalLevel(type, -1)
                    }
                    LogUtil.i(TAG, "网络：LTE 信号强度：$strength" + "======$lte" + "======Detail:$signalStr")
                }
            }
            super.onSignalStrengthsChanged(signalStrength)
        }
    }
}

fun getNetTypeStr(type: Int): String {
    return when (type) {
        2 -> {
            getString(R.string.common_text_network_2G)
        }
        3 -> {
            getString(R.string.common_text_network_3G)
        }
        4 -> {
            getString(R.string.common_text_network_4G)
        }
        ConnectivityManager.TYPE_WIFI -> {
            getString(R.string.common_text_network_wifi)
        }
        6 -> {
            getString(R.string.common_text_network_eth_net)
        }
        -1 -> {
            getString(R.string.common_text_network_none)
        }
        else -> {
            "moblie"
        }
    }
}

/**
 * Maps a level from onNetWorkSignalLevel to an icon. -1 and any value outside 0..3 get the
 * no-signal icon.
 */
fun getNetLevelImage(level: Int): Int {
    return when (level) {
        0 -> {
            R.drawable.ic_signal_poor
        }
        1 -> {
            R.drawable.ic_signal_moderate
        }
        2 -> {
            R.drawable.ic_signal_good
        }
        3 -> {
            R.drawable.ic_signal_great
        }
        else -> {
            R.drawable.ic_signal_none
        }
    }
}

/**
 * Uses the same level scale as getNetLevelImage, but returns fixed text instead of a string
 * resource, so the result does not follow the app's resource lookup.
 */
fun getNetLevelStr(level: Int): String {
    return when (level) {
        0 -> {
            "网络差"
        }
        1 -> {
            "网络还行"
        }
        2 -> {
            "网络不错"
        }
        3 -> {
            "网络很好"
        }
        else -> {
            "网络错误"
        }
    }
}

/**
 * The _black counterpart of getNetLevelImage, with the same level mapping.
 */
fun getNetLevelImageBlack(level: Int): Int {
    return when (level) {
        0 -> {
            R.drawable.ic_signal_poor_black
        }
        1 -> {
            R.drawable.ic_signal_moderate_black
        }
        2 -> {
            R.drawable.ic_signal_good_black
        }
        3 -> {
            R.drawable.ic_signal_great_black
        }
        else -> {
            R.drawable.ic_signal_none_black
        }
    }
}

/**
 * Resolves strings through CommonApplication.appContext, which lets the signal listener and the
 * label helpers work without a Context argument.
 */
private fun getString(id: Int): String {
    return CommonApplication.appContext.getString(id)
}
