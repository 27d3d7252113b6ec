/*
 * Base for startup modules, adding a priority that sets their run order.
 */
package com.mirafen.commonModule.application

abstract class ApplicationInit : IApplicationInit {
    var priority: Int = 0
}
