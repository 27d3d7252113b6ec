package com.mirafen.zz

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.facade.template.IRouteRoot
import com.alibaba.android.arouter.launcher.ARouter
import com.mirafen.commonModule.application.ApplicationInitDelegate

/**
 * The app as Robolectric hosts it. On a device ARouter finds the generated route groups by
 * scanning the apk's dex files; there is no dex here, so the host registers the groups the build
 * generated (ARouter's own "arouter" group first) through ARouter's public calls.
 */
class TestUniversityApplication : UniversityApplication() {

    init {
        // A device makes one Application per process; Robolectric makes one per test in the same
        // JVM, so the modules that earlier instances registered with the process-wide delegate go.
        val field = ApplicationInitDelegate::class.java.getDeclaredField("applicationList")
        field.isAccessible = true
        val modules = field.get(ApplicationInitDelegate) as MutableList<*>
        while (modules.size > 2) modules.removeAt(0)
    }

    override fun onCreate() {
        LogisticsCenter.addRouteGroupDynamic("arouter", newInstance("ARouter\$\$Group\$\$arouter") as IRouteGroup)
        super.onCreate()
        val groups = HashMap<String, Class<out IRouteGroup>>()
        (newInstance("ARouter\$\$Root\$\$zz") as IRouteRoot).loadInto(groups)
        groups.values.forEach { ARouter.getInstance().addRouteGroup(it.newInstance()) }
    }

    private fun newInstance(name: String): Any =
        Class.forName("com.alibaba.android.arouter.routes.$name").newInstance()
}
