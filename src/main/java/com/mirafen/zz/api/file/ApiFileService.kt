package com.mirafen.zz.api.file

/**
 * 文件服务（暂无接口）
 */
interface ApiFileService
