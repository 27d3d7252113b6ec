/*
 * Response record holding a course id, week index, location and radius, plus integer switch and
 * type settings.
 */
package com.mirafen.zz.bean

class EduGpsSignRespBean(
    var attainabilitySwitch: Int,
    var attainabilityType: Int,
    var courseId: String?,
    var id: String?,
    var locationLatitude: Double,
    var locationLongitude: Double,
    var radius: Int,
    var times: Int,
    var weekIndex: Int
){
    /**
     * Written by hand because a plain class gets no generated toString; equals and hashCode stay
     * identity-based.
     */
    override fun toString(): String {
        return "EduGpsSignRespBean(attainabilitySwitch=$attainabilitySwitch, attainabilityType=$attainabilityType, courseId=$courseId, id=$id, locationLatitude=$locationLatitude, locationLongitude=$locationLongitude, radius=$radius, times=$times, weekIndex=$weekIndex)"
    }
}
