/*
 * Wraps the two GPS switch calls. Each call reads NetService.token when it runs, so a refreshed
 * token applies to the next request, and passes the response through a new Repository's
 * preprocessData.
 */
package com.mirafen.zz.api.edu

import com.mirafen.commonModule.net.Repository
import com.mirafen.zz.api.NetService
import com.mirafen.zz.bean.EduGpsSignReqBean
import com.mirafen.zz.bean.EduGpsSignRespBean

object HttpEduApi {

    suspend fun teacherGpsSwitch(req: EduGpsSignReqBean): EduGpsSignRespBean =
        Repository().preprocessData(NetService.apiEdu.teacherGpsSwitch(NetService.token,req))

    suspend fun activityGpsSwitch(req: EduGpsSignReqBean): EduGpsSignRespBean =
        Repository().preprocessData(NetService.apiEdu.activityGpsSwitch(NetService.token,req))

}
