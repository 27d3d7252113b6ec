/*
 * Declares the token-refresh GET, which sends the current token in the Authorization header and
 * the refresh token as a query parameter, with the reply wrapped in ResponseJson.
 */
package com.mirafen.zz.api.author

import com.mirafen.commonModule.net.ResponseJson
import com.mirafen.zz.bean.AuthorTokenRespBean

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface ApiAuthorService {

    @GET("authorization/user/refreshToken")
    @Headers("Content-Type: application/json", "charset:UTF-8")
    suspend fun refreshToken(@Header("Authorization") token:String,
                             @Query("refreshToken")refreshToken: String): ResponseJson<AuthorTokenRespBean>

}
