/*
 * Retrofit declaration for uploading a run: a suspend POST with a JSON body and the token sent as
 * the Authorization header, returning a ResponseJson with Boolean data.
 */
package com.mirafen.zz.api.run

import com.mirafen.commonModule.net.ResponseJson
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiRunService {

    /**
     * 上传一次跑步的结果
     */
    @POST("running/app/uploadRunningDetails")
    @Headers("Content-Type: application/json", "charset:UTF-8")
    suspend fun uploadRunningDetails(@Header("Authorization") token: String,
                                     @Body req: UploadRunInfoReqVo): ResponseJson<Boolean>
}
