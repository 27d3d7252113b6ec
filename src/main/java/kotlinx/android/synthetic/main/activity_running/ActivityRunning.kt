/*
 * View accessors for layout activity_running, in place of those the removed Kotlin Android
 * Extensions plugin generated.
 */
package kotlinx.android.synthetic.main.activity_running

import android.app.Activity
import com.mirafen.zz.R

/**
 * Each accessor runs findViewById again on every read and keeps nothing, so every read costs a
 * view-tree search. Because the declared types are not nullable, reading one before the layout is
 * set, or in an activity whose layout lacks the id, fails instead of giving null.
 */
val Activity.mapview: com.amap.api.maps.MapView get() = findViewById(R.id.mapview)
val Activity.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
val Activity.nav_setting: android.widget.FrameLayout get() = findViewById(R.id.nav_setting)
val Activity.nav_location: android.widget.FrameLayout get() = findViewById(R.id.nav_location)
val Activity.btn_pause: android.widget.TextView get() = findViewById(R.id.btn_pause)
val Activity.btn_goon: android.widget.TextView get() = findViewById(R.id.btn_goon)
val Activity.btn_over: android.widget.TextView get() = findViewById(R.id.btn_over)
/**
 * The declared type must match the view's class in the layout, or the read fails with a cast
 * error. This matters for specific types such as AppCompatImageView here and the commonModule
 * DrawerLayout below.
 */
val Activity.iv_handle: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.iv_handle)
val Activity.cpv_countdown_time: android.widget.ProgressBar get() = findViewById(R.id.cpv_countdown_time)
val Activity.dial_drawer: com.mirafen.commonModule.widget.drawerlayout.DrawerLayout get() = findViewById(R.id.dial_drawer)
val Activity.ll_two_btn: android.widget.LinearLayout get() = findViewById(R.id.ll_two_btn)
val Activity.rv_rules: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_rules)
val Activity.tv_time: android.widget.TextView get() = findViewById(R.id.tv_time)
val Activity.tv_countdown_time: android.widget.TextView get() = findViewById(R.id.tv_countdown_time)
val Activity.tv_km: android.widget.TextView get() = findViewById(R.id.tv_km)
val Activity.tv_pace: android.widget.TextView get() = findViewById(R.id.tv_pace)
val Activity.tv_step_minute: android.widget.TextView get() = findViewById(R.id.tv_step_minute)
