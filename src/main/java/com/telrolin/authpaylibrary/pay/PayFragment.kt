/*
 * Shows a purchase sheet: it inflates the pay layout, picks "zh-TW" or default images from lang,
 * requests a shop list from PayViewModel and fills up to six ShopItemView slots with it. Clicking
 * a slot stores its product_id in selProdId, enables the pay button, moves a selection marker over
 * the slot and, when the product has a bonus image, shows a badge that hides after 4000 ms. The
 * pay button sends selProdId to GooglePayProcess as an INAPP purchase. The fragment becomes the
 * pay listener once a list arrives, and it removes itself on success or on API error "1019".
 * onDestroyView undoes the handler, listener and rootView state.
 */
package com.telrolin.authpaylibrary.pay

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.telrolin.authpaylibrary.R
import com.telrolin.authpaylibrary.bean.ShopData
import com.telrolin.authpaylibrary.pay.billing.GooglePayBilling
import com.telrolin.authpaylibrary.pay.billing.GooglePayParams
import com.telrolin.authpaylibrary.pay.billing.GooglePayProcess
import com.telrolin.authpaylibrary.pay.view.ShopItemView
import com.telrolin.authpaylibrary.utils.ToastUtils
import com.telrolin.authpaylibrary.utils.clickWithTrigger
import com.telrolin.authpaylibrary.utils.getToPx
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * lang is compared only with "zh-TW": that value selects the _tw image resources, and any other
 * value selects the default ones.
 */
class PayFragment(var lang: String) : Fragment(),
    GooglePayProcess.PayProcessListener {
    /**
     * Created on first access and scoped to this fragment through the factory, so it survives
     * configuration changes along with the fragment.
     */
    private val viewModel: PayViewModel by lazy {
        ViewModelProvider(this, PayViewModel.ViewModelFactory())[PayViewModel::class.java]
    }
    private val fragmentLayout = R.layout.fragment_pay
    private var rootView: View? = null
    /**
     * Reset in onViewCreated and written only by slot clicks; the pay button forwards whatever
     * value it holds at tap time.
     */
    internal var selProdId:String = ""
    /**
     * Bound to the main looper so the delayed hide runnable touches views on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * One runnable is kept and reused so removeCallbacks can cancel an earlier pending hide before
     * a new one is posted.
     */
    private var hideRunner: Runnable?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Held in a field because click handlers and setShopUI look views up through it later;
        // onDestroyView sets it to null.
        rootView = inflater.inflate(fragmentLayout, container, false)
        rootView?.let { rootView->
            rootView.findViewById<ImageView>(R.id.icRightClose)?.let {
                // The close icon and the vRootView background both dismiss the sheet by removing
                // the fragment; commitAllowingStateLoss lets the removal run even after state has
                // been saved.
                it.clickWithTrigger {
                    parentFragmentManager.beginTransaction().remove(this)
                        .commitAllowingStateLoss()
                }
            }
        }

        rootView?.let { rootView->
            rootView.findViewById<View>(R.id.vRootView)?.let {
                it.clickWithTrigger {
                    parentFragmentManager.beginTransaction().remove(this)
                        .commitAllowingStateLoss()
                }
            }
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Asks GooglePayBilling to process pending purchases each time the view is created, before
        // the shop list is requested at the end of this method.
        GooglePayBilling.processPendingPurchases()
        rootView?.let { rootView->
            rootView.findViewById<ImageView>(R.id.icPayBtn)?.let { icPayBtn->
                icPayBtn.setImageResource(if(lang == "zh-TW") R.mipmap.ic_pay_disable_tw else R.mipmap.ic_pay_disable)
            }
        }
        rootView?.let { rootView->
            rootView.findViewById<ImageView>(R.id.icFirstBonus)?.let { icTitle->
                icTitle.setImageResource(if(lang == "zh-TW") R.mipmap.ic_first_bonus_tw else R.mipmap.ic_first_bonus)
            }
        }
        rootView?.let { rootView->
            rootView.findViewById<ImageView>(R.id.ivPayTitle)?.let { icTitle->
                icTitle.setImageResource(if(lang == "zh-TW") R.mipmap.ic_pay_title_tw else R.mipmap.ic_pay_title)
            }
        }
        // Observed with viewLifecycleOwner so updates stop after onDestroyView. The pay listener
        // is registered here, so pay results reach this fragment only after a list has arrived; a
        // null emission throws at listData!!.
        viewModel.getShopListResult().observe ( viewLifecycleOwner) { listData ->
            if (!isAdded) return@observe
            GooglePayProcess.getInstance().setPayUIProcessListener(this)
            setShopUI(listData!!)
        }

        // Only code "1019" is acted on here, and it closes the sheet; other error codes leave it
        // open.
        viewModel.getApiErrorData().observe ( viewLifecycleOwner) { dataError ->
             when(dataError) {
                 "1019" -> {
                     if (isAdded)
                         parentFragmentManager.beginTransaction().remove(this)
                             .commitAllowingStateLoss()
                 }
             }
        }
        selProdId = ""
        // Each tap launches tryPayOrSub in a new MainScope on the main thread, passing the current
        // selProdId as an INAPP product.
        rootView?.findViewById<View>(R.id.icPayBtn)?.clickWithTrigger {
            MainScope().launch {
                GooglePayProcess.getInstance().tryPayOrSub(
                    requireActivity(), GooglePayParams(selProdId, BillingClient.ProductType.INAPP, 0)
                )
            }
        }

        viewModel.getShopList()
    }

    /**
     * The guard keeps parentFragmentManager from being used when the fragment is no longer
     * attached.
     */
    override fun onSuccess() {
        if (!isAdded || isDetached) return
        parentFragmentManager.beginTransaction().remove(this)
            .commitAllowingStateLoss()
    }

    override fun onError(errCode: Int, msg: String?) {
        if (!isAdded) return
        // Converts the code and optional message into display text through GooglePayProcess before
        // showing the toast.
        val showMsg = GooglePayProcess.getPayErrorMsg(errCode, msg)
        ToastUtils.showToast(showMsg)
    }

    private fun setShopUI(data: ShopData) {
        // Returns early when the view is gone. A null or empty list leaves the slots as the layout
        // defines them.
        if (!isAdded || isDetached || rootView == null) return
        val lists = data.list
        lists?.let {
            if(lists.isEmpty()) return@let
            lifecycleScope.launch(Dispatchers.Main) {
                // Maps slot index 0–5 to the six layout ids. The else branch is unreachable
                // because IntArray(6) passes only 0 to 5.
                val shopItems = IntArray(6) { index ->
                    when (index) {
                        0 -> R.id.payShopItemView0
                        1 -> R.id.payShopItemView1
                        2 -> R.id.payShopItemView2
                        3 -> R.id.payShopItemView3
                        4 -> R.id.payShopItemView4
                        5 -> R.id.payShopItemView5
                        else -> throw IllegalArgumentException("Invalid index: $index")
                    }
                }
                // Each slot is hidden first and shown only if the list has an entry at that index.
                // For example, 4 products show slots 0–3 and hide 4 and 5; entries beyond the
                // sixth are never shown.
                for (nIndex in 0..5) {
                    rootView?.findViewById<ShopItemView>(shopItems[nIndex])?.let { item ->
                        item.visibility = View.GONE
                        if (nIndex < lists.size) {
                            item.visibility = View.VISIBLE
                            val fpBonus = lists[nIndex].fp_bonus?.img?:""
                            // icFirstBonus is shown when any displayed product has a non-empty
                            // bonus image; nothing here hides it again.
                            if(fpBonus.isNotEmpty()) {
                                rootView?.let { rootView -> rootView.findViewById<View>(R.id.icFirstBonus)?.let { icTitle -> icTitle.setVisibility(View.VISIBLE) } }
                            }
                            item.updateData(nIndex, lists[nIndex])
                            // Looked up when the slot is bound; the click handler later uses its
                            // screen position to place the bonus badge.
                            val prodBonus = item.findViewById<View>(R.id.icProdBonus)
                            item.clickWithTrigger {
                                selProdId = lists[nIndex].product_id
                                rootView?.let { rootView -> rootView.findViewById<ImageView>(R.id.icPayBtn)?.let { icPayBtn -> icPayBtn.setImageResource(if(lang == "zh-TW") R.mipmap.ic_pay_enable_tw else R.mipmap.ic_pay_enable) } }
                                rootView?.let { rootView -> rootView.findViewById<ImageView>(R.id.icProdSel)?.let { selItem -> selItem.setVisibility(View.VISIBLE) } }
                                // Place the selection marker at the top-right corner of the clicked item
                                rootView?.let { rootView->
                                    rootView.findViewById<ImageView>(R.id.icProdSel)?.let { selItem -> 
                                        selItem.layoutParams?.let { layoutParams->
                                            (layoutParams as? ConstraintLayout.LayoutParams)?.let { marginParams->
                                                val location = IntArray(2)
                                                item.getLocationOnScreen(location)
                                                // Screen coordinates of the clicked slot become
                                                // margins: the marker sits getToPx(8) above the
                                                // slot. Its start is the slot's right edge minus an
                                                // inset, getToPx(30) for indices 4 and 5 and
                                                // getToPx(12) otherwise. For example, x=100 and
                                                // width=200 at index 2 give a start of 300 −
                                                // getToPx(12).
                                                marginParams.topMargin = location[1] - getToPx(8)
                                                marginParams.marginStart = location[0] + item.width - if(nIndex > 3) getToPx(30) else getToPx(12)
                                                rootView.findViewById<ImageView>(R.id.icProdSel)?.setLayoutParams(marginParams)
                                            }
                                        }
                                    }
                                }
                                // Without a bonus image, the badge left by a previous click is
                                // hidden and the handler stops here.
                                if(lists[nIndex].fp_bonus?.img.isNullOrEmpty()) {
                                    rootView?.let { rootView -> rootView.findViewById<AppCompatImageView>(R.id.icProdBonusView)?.let{bonusItem-> bonusItem.visibility = View.GONE } }
                                    return@clickWithTrigger
                                }
                                    rootView?.let { rootView ->
                                        rootView.findViewById<AppCompatImageView>(R.id.icProdBonusView)?.let { bonusItem ->
                                            Glide.with(requireActivity().applicationContext)
                                                .load(lists[nIndex].fp_bonus?.img?:"") // 圖片 URL 或本地圖片資源
                                                .into(bonusItem)

                                            // Place the bonus badge beside the item's bonus icon
                                            bonusItem.layoutParams?.let { layoutParams ->
                                                (layoutParams as? ConstraintLayout.LayoutParams)?.let { constraintParams ->
                                                    val location = IntArray(2)
                                                    prodBonus.getLocationOnScreen(location)
                                                    constraintParams.topMargin =
                                                        location[1] - getToPx(20)
                                                    // The badge starts bonusItem.width before the bonus
                                                    // icon's left edge, plus getToPx(12), so its right
                                                    // edge lies getToPx(12) past that edge. It uses the
                                                    // badge's current measured width.
                                                    constraintParams.marginStart =
                                                        location[0] - bonusItem.width + getToPx(
                                                            12
                                                        )
                                                    bonusItem.setLayoutParams(
                                                        constraintParams
                                                    )
                                                }
                                            }
                                            bonusItem.setVisibility(View.VISIBLE)
                                            // Restarts the hide timer on every click that shows
                                            // the badge.
                                            startFadeAnimation(bonusItem)
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The runnable is created on the first call and captures that view. Later calls cancel and
     * re-post the same runnable, so the badge hides 4000 ms after the most recent call; a null
     * view does nothing.
     */
    fun startFadeAnimation(animeView: View?) {
        if(animeView != null) {
            if (hideRunner == null) hideRunner = Runnable { animeView.setVisibility(View.GONE) }
            hideRunner?.let {
                mHandler.removeCallbacks(it)
                mHandler.postDelayed(it, 4000)
            }
        }
    }
    /**
     * Removing all callbacks stops the hide runnable from touching a destroyed view. Clearing the
     * listener stops pay results reaching this fragment, and nulling hideRunner makes the next
     * view get a fresh runnable.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mHandler.removeCallbacksAndMessages(null)
        hideRunner = null
        GooglePayProcess.getInstance().setPayUIProcessListener(null)
        rootView = null
    }
}
