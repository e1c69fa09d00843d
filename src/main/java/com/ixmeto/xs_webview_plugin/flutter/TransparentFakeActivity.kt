package com.ixmeto.xs_webview_plugin.flutter

/**
 * 新引擎的Flutter页面宿主（透明背景），清单中使用透明主题
 */
class TransparentFakeActivity : FakeActivity()
