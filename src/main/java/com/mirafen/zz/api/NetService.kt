/*
 * Holds the shared base url and token, and builds each Retrofit API service lazily from url on
 * first use. Set url before any service is touched, because later changes don't reach services
 * already built.
 */
package com.mirafen.zz.api

import com.mirafen.commonModule.net.ApiFactory
import com.mirafen.zz.api.author.ApiAuthorService
import com.mirafen.zz.api.edu.ApiEduService
import com.mirafen.zz.api.file.ApiFileService
import com.mirafen.zz.api.run.ApiRunService

object NetService {

    var url = ""

    var token = ""
    
    val apiRun: ApiRunService by lazy { ApiFactory.createService(url,ApiRunService::class.java) }

    val apiEdu: ApiEduService by lazy { ApiFactory.createService(url,ApiEduService::class.java) }

    val apiFile: ApiFileService by lazy { ApiFactory.createService(url,ApiFileService::class.java) }

    val apiAuthor: ApiAuthorService by lazy { ApiFactory.createService(url,ApiAuthorService::class.java) }

}
