/*
 * Declares two POST requests that take the same EduGpsSignReqBean body and return an
 * EduGpsSignRespBean wrapped in ResponseJson. One uses a teacher path and the other an activity
 * path, and both send the token in the Authorization header.
 */
package com.mirafen.zz.api.edu

import com.mirafen.commonModule.net.ResponseJson
import com.mirafen.zz.bean.EduGpsSignReqBean
import com.mirafen.zz.bean.EduGpsSignRespBean

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiEduService {

    @POST("education/attainability/gps/switch")
    @Headers("Content-Type: application/json", "charset:UTF-8")
    suspend fun teacherGpsSwitch(@Header("Authorization") token:String,
            @Body req: EduGpsSignReqBean): ResponseJson<EduGpsSignRespBean>


    @POST("education/activity/simple/attainability/gps/switch")
    @Headers("Content-Type: application/json", "charset:UTF-8")
    suspend fun activityGpsSwitch(@Header("Authorization") token:String,
                                @Body req: EduGpsSignReqBean): ResponseJson<EduGpsSignRespBean>

}
