/*
 * Keeps registered startup modules in one process-wide list and forwards every application
 * lifecycle callback to each of them in list order. reorder sorts the list at the start of the
 * provider's onCreate, so the earlier attachBaseContext reaches modules in registration order.
 */
package com.mirafen.commonModule.application

import android.content.Context

object ApplicationInitDelegate : IApplicationInit {
    private val applicationList = mutableListOf<IApplicationInit>()

    fun register(vararg modules: IApplicationInit) {
        applicationList.addAll(modules)
    }

    internal
    fun reorder() {
        if (applicationList.size > 1) {
            // Ascending and stable: lower priority runs first and ties keep registration order;
            // with two or more modules, each must extend ApplicationInit or the cast throws.
            applicationList.sortBy {
                (it as ApplicationInit).priority
            }
        }
    }

    override fun onCreate() {
        applicationList.forEach {
            it.onCreate()
        }
    }

    override fun attachBaseContext(base: Context) {
        applicationList.forEach {
            it.attachBaseContext(base)
        }
    }

    override fun onLowMemory() {
        applicationList.forEach {
            it.onLowMemory()
        }
    }

    override fun onTrimMemory(level: Int) {
        applicationList.forEach {
            it.onTrimMemory(level)
        }
    }

    override fun onTerminate() {
        applicationList.forEach {
            it.onTerminate()
        }
    }
}
