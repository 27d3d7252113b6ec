/*
 * Carries the run summary as one mutable value: mileage figures, pace numbers, calorie count,
 * start and end times as strings, the route as AMap LatLng points, and sign points. Every field
 * must be supplied at construction. Only signPoint may be null; routineLine must be a list, though
 * it may be empty.
 */
package com.mirafen.runningModule.bean.req

import com.amap.api.maps.model.LatLng

import java.util.ArrayList

/**
 * 体能运动跑步/运动会结束后上传的运动信息
 */
data class UploadRunInfoReqVo(
        var avePace: Double,
        var calorie: Int,
        var effectiveMileage: Double,
        var effectivePart: Int,
        var endTime: String,
        var startTime: String,
        var gpsMileage: Double,
        var limitationsGoalsSexInfoId: String,
        var paceNumber: Int,
        var paceRange: Int,
        var routineLine: ArrayList<LatLng>,
        var scoringType: Int,
        var semesterId: String,
        var signPoint: ArrayList<String>?,
        var totalMileage: Double,
        var totalPart: Double,
        var type: String,
        var uneffectiveReason: String) {


    /**
     * Prints every property in constructor order, quoting the String fields. routineLine and
     * signPoint print through their list toString, so a long route makes a long string, and a null
     * signPoint prints as null.
     */
    override fun toString(): String {
        return "UploadRunInfoReqVo(avePace=$avePace, calorie=$calorie, effectiveMileage=$effectiveMileage, effectivePart=$effectivePart, endTime='$endTime', startTime='$startTime', gpsMileage=$gpsMileage, limitationsGoalsSexInfoId='$limitationsGoalsSexInfoId', paceNumber=$paceNumber, paceRange=$paceRange, routineLine=$routineLine, scoringType=$scoringType, semesterId='$semesterId', signPoint=$signPoint, totalMileage=$totalMileage, totalPart=$totalPart, type='$type', uneffectiveReason='$uneffectiveReason')"
    }
}
