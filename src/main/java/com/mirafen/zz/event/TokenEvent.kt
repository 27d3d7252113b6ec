package com.mirafen.zz.event

/**
 * 推送过来的token
 * */
data class TokenEvent(
    var json: String
)
