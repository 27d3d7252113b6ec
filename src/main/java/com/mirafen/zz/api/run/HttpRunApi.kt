/*
 * Uploads a run with the shared token and returns the server's Boolean, throwing ApiException when
 * the response reports failure.
 */
package com.mirafen.zz.api.run

import com.mirafen.commonModule.net.Repository
import com.mirafen.runningModule.bean.req.UploadRunInfoReqVo
import com.mirafen.zz.api.NetService

object HttpRunApi {

    suspend fun uploadRunningDetails(vo: UploadRunInfoReqVo): Boolean =
        Repository().preprocessData(NetService.apiRun.uploadRunningDetails(NetService.token, vo))
}
