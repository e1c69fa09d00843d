/*
 * A bottom navigation tab that inflates its own layout into itself. Its label and starting text
 * colour come from the tabText and tabTextColor XML attributes. After that, setSelected controls
 * its look: it shows or hides the indicator image and switches the label between fixed selected
 * and unselected colours.
 */
package com.ixmeto.xs_webview_plugin.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixmeto.xs_webview_plugin.R

class BottomTab : LinearLayout {

    lateinit var text: String
    var color: Int = 0

    /**
     * JvmOverloads generates the one-, two- and three-argument constructors that the layout
     * inflater and Java callers use.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        LayoutInflater.from(context)
            .inflate(R.layout.bottom_tab, this, true)

        //动态属性
        var ta: TypedArray? = null
        try {
            // The finally block recycles the array even when reading an attribute throws.
            ta = context.obtainStyledAttributes(attrs, R.styleable.BottomTab)
            text = ta.getText(R.styleable.BottomTab_tabText).toString()
            // tabTextColor defaults to the same blue that setSelected uses for the selected state.
            color = ta.getColor(R.styleable.BottomTab_tabTextColor, Color.parseColor("#FF0081FE"))
        } finally {
            ta?.recycle()
        }

        //初始化
        findViewById<TextView>(R.id.tvTabTitle).text = text
        findViewById<TextView>(R.id.tvTabTitle).setTextColor(color)
    }


    /**
     * 选中
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        // From the first call on, these fixed colours replace the tabTextColor value read in the
        // constructor.
        findViewById<ImageView>(R.id.ivTabDec).visibility =
            if (selected) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.tvTabTitle).setTextColor(
            if (selected) Color.parseColor("#FF0081FE") else Color.parseColor(
                "#FF999CAC"
            )
        )

    }
}
