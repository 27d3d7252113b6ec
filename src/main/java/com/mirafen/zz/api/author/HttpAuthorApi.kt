/*
 * Sends the given token as the refreshToken query, uses NetService.token for Authorization, and
 * returns what Repository().preprocessData makes of the response.
 */
package com.mirafen.zz.api.author

import com.mirafen.commonModule.net.Repository
import com.mirafen.zz.api.NetService
import com.mirafen.zz.bean.AuthorTokenRespBean

object HttpAuthorApi {

    suspend fun refreshToken(token: String): AuthorTokenRespBean = Repository().preprocessData(NetService.apiAuthor.refreshToken(NetService.token,token))

}
