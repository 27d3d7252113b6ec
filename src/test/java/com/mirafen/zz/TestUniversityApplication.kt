package com.mirafen.zz

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.facade.template.IRouteRoot
import com.alibaba.android.arouter.launcher.ARouter

/**
 * The app as Robolectric hosts it. On a device ARouter finds the generated route groups by
 * scanning the apk's dex files; there is no dex here, so the host registers the groups the build
 * generated (ARouter's own "arouter" group first) through ARouter's public calls.
 */
class TestUniversityApplication : UniversityApplication() {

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
