/*
 * Checks the pay page under Robolectric. openPayPage initialises the SDK, signs in as a guest and
 * sends a pay message, then the tests read the shop slots, the pay button image and the toasts.
 * Billing has no Play Store here, so each billing step ends in err_billing_unavailable and the
 * page stays open.
 */
package com.telrolin.authpaylibrary

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.telrolin.authpaylibrary.pay.PayFragment
import com.telrolin.authpaylibrary.pay.billing.GooglePayProcess
import com.telrolin.authpaylibrary.pay.view.ShopItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The pay page. Play Billing has no Play Store here, so it answers unpaid. */
class PayJobsTest : SdkTest() {

    private fun openPayPage(): PayFragment {
        initSdk()
        // The guest login must come first, because without a user the shop list fails and the page
        // closes, as shopListWithoutUserClosesThePage shows.
        AuthPayCore.instance.userViewModel!!.guestLogin(activity)
        settle()
        send("""{"type":"pay","payload":{"lang":"en"}}""")
        // The pay message must have added the page to the host's pay_fragment_container for this
        // lookup to find it.
        val page = activity.supportFragmentManager.findFragmentById(R.id.pay_fragment_container) as PayFragment
        assertTrue(page.isAdded)
        return page
    }

    /**
     * The six slots in order. Slots with no item are expected not to be VISIBLE, so the tests
     * filter by visibility.
     */
    private fun PayFragment.items() = listOf(
        R.id.payShopItemView0, R.id.payShopItemView1, R.id.payShopItemView2,
        R.id.payShopItemView3, R.id.payShopItemView4, R.id.payShopItemView5
    ).map { requireView().findViewById<ShopItemView>(it) }

    private fun PayFragment.image(id: Int) =
        shadowOf(requireView().findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun payPageListsItemsPicksOneAndShowsTheBillingError() {
        val page = openPayPage()
        val shown = page.items().filter { it.visibility == View.VISIBLE }
        assertEquals(listOf("100 Gems", "550 Gems", "1200 Gems"),
            shown.map { it.findViewById<TextView>(R.id.tvProdName).text.toString() })
        assertEquals("4.99", shown[1].findViewById<TextView>(R.id.tvProdPrice).text.toString())
        // The first item carries a bonus image and the second does not, so only the first badge
        // shows.
        assertEquals(View.VISIBLE, shown[0].findViewById<View>(R.id.icProdBonus).visibility)
        assertEquals(View.GONE, shown[1].findViewById<View>(R.id.icProdBonus).visibility)
        assertEquals(R.mipmap.ic_pay_disable, page.image(R.id.icPayBtn))

        // Selecting a slot swaps the pay button to its enabled image and shows the selection mark.
        shown[1].performClick()
        settle()
        assertEquals(R.mipmap.ic_pay_enable, page.image(R.id.icPayBtn))
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.icProdSel).visibility)

        page.requireView().findViewById<View>(R.id.icPayBtn).performClick()
        settle()
        assertEquals(activity.getString(R.string.err_billing_unavailable), toasts().last())
        assertTrue(page.isAdded)

        page.requireView().findViewById<View>(R.id.icRightClose).performClick()
        settle()
        assertFalse(page.isAdded)
    }

    @Test
    fun shopListWithoutUserClosesThePage() {
        initSdk()
        send("""{"type":"pay","payload":{"lang":"en"}}""")
        // The backend logs shop_list answering 1019, and the page is then closed.
        assertTrue(backend.log.any { it.contains("/snake/pay/shop_list -> 1019") })
        assertFalse(AuthPayCore.instance.payFragment!!.isAdded)
    }

    @Test
    fun paidPurchaseIsDeliveredByTheBackendBeforeConsumption() {
        val page = openPayPage()
        val json = """{"orderId":"GPA.1","productId":"gems_550","purchaseToken":"tok1","purchaseState":0}"""
        // Hands a paid purchase straight to the billing listener, the way Play would after a
        // purchase flow.
        GooglePayProcess.getInstance().onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase(json, "sig"))
        )
        settle()
        // The backend must log delivery of gems_550 with the order id even though the later
        // consume fails.
        assertTrue(backend.log.any { it.startsWith("delivered gems_550 to") && it.contains("GPA.1") })
        // Consuming needs Play, which is not here: the page shows the billing error and stays.
        assertEquals(activity.getString(R.string.err_billing_unavailable), toasts().last())
        assertTrue(page.isAdded)
    }
}
