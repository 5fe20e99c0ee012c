/*
 * Renders one product slot: init attaches layout_prod to this frame, and updateData later fills
 * that layout from a ShopItem. The slot index only picks the background, while the name, price,
 * icon and bonus badge all come from the item.
 */
package com.telrolin.authpaylibrary.pay.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.telrolin.authpaylibrary.R
import com.telrolin.authpaylibrary.bean.ShopItem

/**
 * One shop slot of the pay page (layout_prod).
 */
class ShopItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Indexed by updateData's slot, so an index outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private val prodBackgrounds = intArrayOf(
        R.mipmap.bg_prod_0, R.mipmap.bg_prod_1, R.mipmap.bg_prod_2,
        R.mipmap.bg_prod_3, R.mipmap.bg_prod_4, R.mipmap.bg_prod_5
    )

    init {
        // Attaching to this makes the layout's views children of the frame, so updateData's
        // findViewById calls find them.
        LayoutInflater.from(context).inflate(R.layout.layout_prod, this, true)
    }

    /**
     * index is the slot (0..5) and picks the background.
     */
    fun updateData(index: Int, item: ShopItem) {
        findViewById<View>(R.id.vProdRoot)?.setBackgroundResource(prodBackgrounds[index])
        findViewById<TextView>(R.id.tvProdName)?.text = item.name
        findViewById<TextView>(R.id.tvProdPrice)?.text = item.price
        findViewById<ImageView>(R.id.ivProdIcon)?.let { Glide.with(context).load(item.icon).into(it) }
        // The badge shows only when fp_bonus is present and its img is non-empty.
        findViewById<View>(R.id.icProdBonus)?.visibility =
            if (item.fp_bonus?.img.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
