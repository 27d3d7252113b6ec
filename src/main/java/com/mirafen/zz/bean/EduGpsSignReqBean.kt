/*
 * Request body carrying a location, a radius and an optional id that defaults to null.
 */
package com.mirafen.zz.bean

class EduGpsSignReqBean (
    var id: String?= null,
    var locationLatitude:Double,
    var locationLongitude:Double,
    var radius:Int
){
    /**
     * Written by hand because a plain class, unlike a data class, gets no generated toString.
     */
    override fun toString(): String {
        return "EduGpsSignReqBean(id=$id, locationLatitude=$locationLatitude, locationLongitude=$locationLongitude, radius=$radius)"
    }

}
