/*
 * Hosts a web page in a fragment whose address comes from its arguments, showing a progress bar
 * while it loads and wiring a refresh toolbar. Plugins found through ServiceLoader attach to the
 * fragment as their PluginHost and reach the activity, toolbar and web view through it. The
 * lateinit views are set in onCreateView, which must run before any provider method, release or
 * onResume touches them. Activity results are passed on to the loaded plugins.
 */
package com.ixmeto.xs_webview_plugin

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.common.ui.BaseActivity
import app.config.AppConfig
import app.info.ToastUtil
import com.ixmeto.library.view.WebProgress
import com.ixmeto.library.view.XsToolBar
import app.upload.UploadHandlerFactory
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.callback.WebViewListener
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.plugin.WebPlugin
import com.ixmeto.webview.util.JsBridge
import java.util.ServiceLoader

class WebViewFragment : Fragment(), PluginHost {


  private lateinit var xsToolbar: XsToolBar
  private lateinit var xsWebView: XSWebView
  private lateinit var webProgress: WebProgress
  private var url: String = ""
  // ServiceLoader caches the plugins it builds, so activity results reach the attached ones.
  private val serviceLoader: ServiceLoader<WebPlugin> = ServiceLoader.load(WebPlugin::class.java)
  /**
   * Matches on the simple class name, so any plugin class with that name is skipped, whatever its
   * package.
   */
  private fun attachApi(webPlugin: WebPlugin) {
    // XsStartApi is not attached to this fragment
    if (webPlugin::class.java.simpleName == "XsStartApi") {
      return
    }
    webPlugin.attach(this)
  }

  private fun configToolBar() {
    xsToolbar.setOnClickRefreshListener {
      JsBridge.reloadPage(xsWebView)
    }

    val handler = UploadHandlerFactory.create()
    handler.configToolbar(xsToolbar)
    xsToolbar.setToolbarColor(AppConfig.themeColor)
    xsToolbar.setLeftButtonVisibility(View.GONE)
  }

  companion object {
    private const val KEY_URL = "key_url"

    /**
     * The address goes into the arguments under KEY_URL, and onCreateView reads it back from
     * there.
     */
    fun newInstance(url: String): WebViewFragment {

      val fragment = WebViewFragment()
      val bundle = Bundle()
      bundle.putString(KEY_URL, url)
      fragment.arguments = bundle
      return fragment
    }

  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val rootView =
      LayoutInflater.from(context).inflate(R.layout.fragment_webview, container, false)
    xsToolbar = rootView.findViewById(R.id.xsToolbar)
    xsWebView = rootView.findViewById(R.id.xsWebView)
    xsWebView.initWebView()
    webProgress = rootView.findViewById(R.id.webProgress)
    url = arguments?.getString(KEY_URL).toString()
    // An empty address shows a toast and returns the bare view, so no progress bar, listener,
    // plugin, toolbar setup or load follows.
    if (TextUtils.isEmpty(url)) {
      ToastUtil.showToast(requireContext(), "传入的地址为空")
      return rootView
    }
    webProgress.show()
    webProgress.setColor(Color.parseColor("#FF1CADFF"), Color.parseColor("#FF2292FF"))
    xsWebView.setOnLoadListener(object : WebViewListener {
      override fun onLoadFinish(url: String) {
        webProgress.hide()
      }

      override fun onLoadError(msg: String) {
        super.onLoadError(msg)
        ToastUtil.showToast(requireContext(), "加载失败")
      }

      override fun onProgress(progress: Int) {
        // Above 95 the bar is hidden early, so 96 hides it while 95 is still drawn as progress.
        if (progress > 95) {
          webProgress.hide()
        } else {
          webProgress.setProgress(progress)
        }
      }
    })
    // Runs after the views are assigned, because plugins get this host, and its provide methods
    // return those lateinit fields.
    serviceLoader.forEach(::attachApi)

    configToolBar()
    xsWebView.loadUrl(url)
    return rootView
  }

  override fun onDestroy() {
    super.onDestroy()
    release()
  }

  /**
   * Stops loading, removes the "Flutter" interface and disables JavaScript before destroy, then
   * detaches the view from any parent.
   */
  private fun release() {
    xsWebView.stopLoading()
    xsWebView.removeJavascriptInterface("Flutter")
    xsWebView.settings?.javaScriptEnabled = false
    xsWebView.setWebChromeClient(null)
    xsWebView.removeAllViews()
    xsWebView.destroy()
    val parent = xsWebView.parent
    parent?.apply {
      (parent as ViewGroup).removeView(xsWebView)
    }
  }

  override fun onResume() {
    super.onResume()
    // Called on every resume, so the page is told each time the fragment comes back.
    JsBridge.callJsMethod(xsWebView, "onResumePage")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Every plugin the loader holds receives the result, including a skipped XsStartApi.
    serviceLoader.forEach {
      it.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun provideActivity(): BaseActivity {
    // Throws if there is no host activity or it is not a BaseActivity.
    return activity as BaseActivity
  }

  override fun provideToolbar(): XsToolBar {
    return xsToolbar
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (isVisibleToUser) {
      // The hint can arrive before onCreateView, when the web view is not yet assigned.
      if (this::xsWebView.isInitialized) {
        JsBridge.callJsMethod(xsWebView, "onPageSelected")
      }
    }
  }

  override fun provideWebView(): XSWebView {
    return xsWebView
  }
}
