/*
 * Data holder for an access token, its expiry, a refresh token and the token type.
 */
package com.mirafen.zz.bean

data class AuthorTokenRespBean(
    var accessToken: String,
    var accessTokenExpires: Long,
    var refreshToken: String,
    var tokenType: String
)
