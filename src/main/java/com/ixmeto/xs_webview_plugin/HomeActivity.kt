/*
 * Hosts the main screen: four WebViewFragments, one per H5Address page, shown in a ViewPager and
 * switched by four BottomTab views. initView builds the fragment list and applies the status bar
 * setup. initData attaches the adapter after a short delay and picks the starting page.
 * initListener keeps the tabs and the pager in step through setSelected. The activity also relays
 * activity results as a local broadcast, sends the back key to the home screen, and forwards
 * permission results by reflection to the delegate of the activity returned by FlutterLifeCycle.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.config.AppConfig
import app.common.ui.BaseActivity
import app.info.XsLogger
import com.gyf.immersionbar.ImmersionBar
import com.ixmeto.xs_webview_plugin.config.H5Address
import com.ixmeto.xs_webview_plugin.core.FlutterLifeCycle
import com.ixmeto.xs_webview_plugin.utils.ReflectUtil
import com.ixmeto.xs_webview_plugin.view.BottomTab
import java.lang.reflect.InvocationTargetException

class HomeActivity : BaseActivity() {

    companion object {
        private const val KEY_INDEX = "key_index"

        /**
         * FLAG_ACTIVITY_NEW_TASK is added only for non-Activity contexts, while CLEAR_TOP is
         * always set, so activities above an existing HomeActivity in the task are cleared.
         */
        fun navigate(context: Context, index: Int? = 0) {
            val intent = Intent(context, HomeActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(KEY_INDEX, index)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the pages in tab order 0 to 3; initView fills it and the adapter reads it.
     */
    private val fragmentList = mutableListOf<Fragment>()

    /**
     * getItem returns the prebuilt instance at each position rather than creating a new fragment.
     */
    class FragmentAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>) :
        FragmentPagerAdapter(fragmentManager) {

        override fun getCount() = fragments.size

        override fun getItem(position: Int) = fragments[position]
    }

    override fun initView() {
        val deliveryTaskFragment = WebViewFragment.newInstance(
            H5Address.deliveryTask
        )
        val materialHandoverFragment = WebViewFragment.newInstance(
            H5Address.materialHandover
        )
        val partsSupplyFragment = WebViewFragment.newInstance(
            H5Address.supply
        )
        val mineFragment = WebViewFragment.newInstance(
            H5Address.mine
        )
        // The insertion order fixes the page indexes: 0 delivery, 1 materials handover, 2 supply
        // (the btAnnounce tab), 3 mine. The tab listeners and setSelected depend on these indexes.
        fragmentList.add(deliveryTaskFragment)
        fragmentList.add(materialHandoverFragment)
        fragmentList.add(partsSupplyFragment)
        fragmentList.add(mineFragment)
        initStatusBar()
    }


    /**
     * This is built once, on first use in initStatusBar. A failure while configuring is logged, and
     * the bar is still returned and applied.
     */
    private val immersionBar by lazy {
        val it = ImmersionBar.with(this, false)
        try {
            it.statusBarColor(AppConfig.themeColor)
            it.statusBarDarkFont(true)
            it.navigationBarColor(android.R.color.white)
            it.navigationBarDarkIcon(true)
            it.fitsSystemWindows(true)
        } catch (e: Exception) {
            XsLogger
                .logError("状态栏配置异常，e = $e")
        }
        it
    }

    private fun initStatusBar() {
        immersionBar.init()
    }

    override fun initData() {
        val index = intent.getIntExtra(KEY_INDEX, 0)
        // The adapter is attached 100 ms later through the pager's message queue, so the delayed
        // code must still find fragmentList filled.
        findViewById<ViewPager>(R.id.xsViewPager).postDelayed({
            findViewById<ViewPager>(R.id.xsViewPager).apply {
                adapter = FragmentAdapter(
                    supportFragmentManager, fragmentList
                )
                // Indexes above 3 fall back to the first page: an index of 5 gives 0, and an index
                // of 2 stays 2.
                currentItem = if (index > 3) {
                    0
                } else {
                    index
                }
                // With a limit of 4, every page is within range of the current one, so all four
                // fragments stay alive once they are created.
                offscreenPageLimit = 4
            }
        }, 100)
        // 默认选中第一项
        setSelected(0)
    }

    /**
     * Both swipes and tab clicks go through setSelected; clicks jump to the page without animation
     * because false is passed.
     */
    override fun initListener() {
        findViewById<ViewPager>(R.id.xsViewPager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                setSelected(position)
            }
        })
        findViewById<BottomTab>(R.id.btDelivery).setOnClickListener {
            findViewById<ViewPager>(R.id.xsViewPager).setCurrentItem(0, false)
            setSelected(0)
        }
        findViewById<BottomTab>(R.id.btMaterials).setOnClickListener {
            findViewById<ViewPager>(R.id.xsViewPager).setCurrentItem(1, false)
            setSelected(1)
        }
        findViewById<BottomTab>(R.id.btAnnounce).setOnClickListener {
            findViewById<ViewPager>(R.id.xsViewPager).setCurrentItem(2, false)
            setSelected(2)
        }
        findViewById<BottomTab>(R.id.btMine).setOnClickListener {
            findViewById<ViewPager>(R.id.xsViewPager).setCurrentItem(3, false)
            setSelected(3)
        }
    }


    /**
     * The layout is inflated with a null root, so the root element of activity_home gets no layout
     * params from a parent here.
     */
    override fun getContentView(): View {
        return LayoutInflater.from(this).inflate(R.layout.activity_home, null)
    }

    /**
     * All four tabs are cleared first, then the tab for the index is highlighted; an index outside
     * 0 to 3 leaves no tab selected.
     */
    private fun setSelected(index: Int) {
        resetAllSelectedStatus()
        when (index) {
            0 -> {
                findViewById<BottomTab>(R.id.btDelivery).setSelected(true)
            }

            1 -> {
                findViewById<BottomTab>(R.id.btMaterials).setSelected(true)
            }

            2 -> {
                findViewById<BottomTab>(R.id.btAnnounce).setSelected(true)
            }

            3 -> {
                findViewById<BottomTab>(R.id.btMine).setSelected(true)
            }
        }
    }

    private fun resetAllSelectedStatus() {
        findViewById<BottomTab>(R.id.btDelivery).setSelected(false)
        findViewById<BottomTab>(R.id.btMaterials).setSelected(false)
        findViewById<BottomTab>(R.id.btAnnounce).setSelected(false)
        findViewById<BottomTab>(R.id.btMine).setSelected(false)
    }

    /**
     * Relays every activity result to local receivers with the request_code, result_code and
     * result_data extras. A receiver must register for this exact action string to get the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        XsLogger
            .logDebug("HomeActivity: requestCode = $requestCode, resultCode = $resultCode, data = $data")
        val intent = Intent("com.ixmeto.action.localBoradcast")
        intent.putExtra("request_code", requestCode)
        intent.putExtra("result_code", resultCode)
        intent.putExtra("result_data", data)
        // sendBroadcast returns whether any registered receiver matched; the value is only logged.
        val sendBroadcast = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        XsLogger
            .logDebug("HomeActivity: 发送广播结果 sendBroadcast = $sendBroadcast")
    }


    /**
     * The back key launches the launcher home screen instead of finishing, so this activity stays
     * in its task. All other keys get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val home = Intent(Intent.ACTION_MAIN)
            home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            home.addCategory(Intent.CATEGORY_HOME)
            startActivity(home)
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Passes the permission result to the field named delegate in the Flutter activity, found
     * through ReflectUtil.getParentDeclaredField. It then calls the delegate's
     * onRequestPermissionsResult(int, String[], int[]) reflectively. The three caught failure
     * kinds are printed and otherwise ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 获取 Activity 中的 delegate 成员变量
        val delegate = ReflectUtil.getParentDeclaredField(
            FlutterLifeCycle.get().flutterActivity(), "delegate"
        )
        try {
            // getDeclaredMethod searches only the delegate's own runtime class, not its
            // superclasses, so the method has to be declared on that class.
            val delegateClass: Class<*> = delegate.javaClass
            val method = delegateClass.getDeclaredMethod(
                "onRequestPermissionsResult",
                Int::class.javaPrimitiveType, Array<String>::class.java, IntArray::class.java
            )
            // This allows the call even when the method is not public.
            method.isAccessible = true
            // 在 delegate 实例上调用该方法，传入对应参数
            method.invoke(delegate, requestCode, permissions, grantResults)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
    }
}
