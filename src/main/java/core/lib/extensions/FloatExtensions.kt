/*
 * Unit conversions for Float distances, which Java callers reach as static methods on
 * FloatExtensions.
 */
@file:JvmName("FloatExtensions")

package core.lib.extensions

val Float.metersInMiles: Float
    get() = this / 1609.344F

val Float.milesInMeters: Float
    get() = this * 1609.344F

val Float.metersInFeet: Float
    get() = this * 3.28084F
