/*
 * Shows a toast-style popup over an activity's window with optional text, icon and loading
 * spinner. All three start hidden and each show method makes one visible, so callers build the
 * content first and then call show. show sets the text spacing and places the popup according to a
 * ToastPosition, and setDismissible can block dismissal.
 */
package app.load.toast.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.annotation.DrawableRes
import app.info.DensityUtil
import app.toast.R
import app.toast.ToastBinding

class ToastPopup(
    private val activity: Activity
) : PopupWindow(activity) {

    /**
     * Inflated on first use, which is the init block below, with the given activity's inflater.
     */
    private val binding: ToastBinding by lazy {
        ToastBinding.inflate(LayoutInflater.from(activity))
    }

    private var dismissible = true

    init {
        binding.apply {
            toastText.visibility = View.GONE
            toastImage.visibility = View.GONE
            toastLoading.visibility = View.GONE
        }
        contentView = binding.root
        setBackgroundDrawable(null)
        animationStyle = R.style.toast_anim_style
    }

    /**
     * While dismissible is false, every dismiss call is ignored and the popup stays up until it is
     * set back to true.
     */
    override fun dismiss() {
        if (dismissible){
            super.dismiss()
        }
    }

    /**
     * 内容
     *
     * @param text 内容
     */
    fun showMessage(text: String) {
        // No method hides a part again, so a reused popup keeps any text, icon or spinner shown
        // earlier.
        binding.toastText.text = text
        binding.toastText.visibility = View.VISIBLE
    }

    fun setDismissible(dismissible:Boolean){
        this.dismissible = dismissible
    }


    /**
     * 展示转圈
     */
    fun showLoading() {
        binding.toastLoading.visibility = View.VISIBLE
    }

    /**
     * 展示图标
     *
     * @param icon 图标资源
     */
    fun showIcon(@DrawableRes icon: Int) {
        binding.toastImage.setImageResource(icon)
        binding.toastImage.visibility = View.VISIBLE
    }

    fun enableOutsideTouch(enable: Boolean) {
        if (enable) {
            isFocusable = true
            isOutsideTouchable = true // 设置外部是否可点击
            isTouchable = true // 设置内部是否可点击
            // Every touch dispatched to the popup reaches this interceptor, and returning true
            // consumes it after calling performClick on the view.
            setTouchInterceptor { v, _ ->
                //在外部点击之后会走到这里
                v.performClick()
                true
            }
        }
    }

    /**
     * show
     */
    fun show(position: ToastPosition = ToastPosition.CENTER) {
        /**
         * 如果没有图标和转圈就不需要距离了
         */
        val text = binding.toastText.layoutParams as LinearLayout.LayoutParams
        // showIcon or showLoading must be called before show(), because the margin is decided from
        // visibility at this point.
        if (binding.toastImage.visibility == View.VISIBLE || binding.toastLoading.visibility == View.VISIBLE) {
            // Example: with an icon shown, the text gets a 10dp top gap converted to pixels; with
            // text alone the gap is 0.
            text.topMargin = DensityUtil.dpToPx(activity, 10)
        } else {
            text.topMargin = 0
        }

        val decorView = activity.window.decorView
        when (position) {
            ToastPosition.CENTER -> showAtLocation(decorView, Gravity.CENTER, 0, 0)
            ToastPosition.TOP -> showAtLocation(
                decorView,
                Gravity.TOP,
                0,
                DensityUtil.dpToPx(activity, 100)
            )
            // BOTTOM keeps center gravity and moves the popup 200dp down from the middle, while
            // TOP places it 100dp below the top edge.
            ToastPosition.BOTTOM -> showAtLocation(
                decorView,
                Gravity.CENTER,
                0,
                DensityUtil.dpToPx(activity, 200)
            )
        }
    }
}
