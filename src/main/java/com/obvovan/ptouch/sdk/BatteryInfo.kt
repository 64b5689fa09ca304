package com.obvovan.ptouch.sdk

/** chargeLevel is a percentage. */
data class BatteryInfo(val chargeLevel: Int)
