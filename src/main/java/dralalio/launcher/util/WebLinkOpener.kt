package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import androidx.core.content.ContextCompat
import androidx.browser.customtabs.CustomTabsIntent

/**
 * 统一打开外部 web 链接的入口。
 * 接受字符串资源 id（[openLink] Int 重载）或完整 url 字符串（String 重载），
 * 并处理 viewRect / 动画 bundle / ACTION_VIEW intent / CustomTabs 配置。
 */
object WebLinkOpener {

    /**
     * 跳转链接
     * @param resId 链接资源 id
     * @param view 点击触发的 view
     */
    fun openLink(context: Context, resId: Int, view: View?) {
        // The resource is resolved to its string here, so both overloads share one path.
        openLink(context, context.getString(resId), view)
    }

    /**
     * 跳转链接
     * @param url 跳转的 url
     * @param view 点击触发的 view
     */
    fun openLink(context: Context, url: String, view: View?) {
        // Without a view there is no start rect, and the launch proceeds without one.
        val rect = view?.let { ErrorReporter.viewRect(it) }
        val animBundle = ViewUtils.bundleFor(view)
        openCustomTab(context, url, rect, animBundle)
    }

    /** 以 ACTION_VIEW intent 打开 url，可附带起始区域与动画 bundle。 */
    fun openCustomTab(context: Context, url: String?, visibleRect: Rect? = null, animBundle: Bundle? = ViewUtils.makeBundle(context)) {
        // A null url still yields an intent, since Uri.parse receives it unchanged.
        val intent = createViewIntent(url)
        LauncherUtil.startActivitySafely(context, intent, visibleRect, animBundle)
    }

    fun createViewIntent(url: String?) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** 打开 CustomTab（Chrome 等浏览器的 in-app tabs）加载 [url]。 */
    fun openCustomTab(context: Context, url: String) {
        val tabsBuilder = CustomTabsIntent.Builder()
            .setStartAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
            .setExitAnimations(context, R.anim.slide_in_top, R.anim.slide_out_bottom)
            .setToolbarColor(ContextCompat.getColor(context, R.color.niagara_dark_blue))
            .setNavigationBarColor(ContextCompat.getColor(context, R.color.niagara_darker_blue))
        tabsBuilder.setUrlBarHidingEnabled(true)
        val customTabsIntent = tabsBuilder.build()
        // clearTop is false, so launching the tab leaves activities above the target in place.
        ErrorReporter.applyIntentFlags(customTabsIntent.intent, clearTop = false)
        // The url is parsed again here rather than reusing createViewIntent, so this path never
        // goes through startActivitySafely.
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }
}
