package com.garvalin.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.garvalin.app.manager.iab.IabHelper
import com.garvalin.app.manager.iab.Purchase
import com.garvalin.manager.GPPayManager.CODE_IAB_ERROR
import com.garvalin.manager.GPPayManager.CODE_INVALID_ARGUMENT
import com.garvalin.manager.GPPayManager.CODE_USER_CANCEL
import com.garvalin.manager.GPPayManager.RESULT_FAILED
import com.superman.inspy.aidl.GpGoodsBean
import com.superman.inspy.aidl.IConsumeCallback
import com.superman.inspy.aidl.IPayPluginService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** GPPayManager's pay paths: billing stand-in for Google Play, a stand-in game pay service over AIDL. */
@RunWith(RobolectricTestRunner::class)
class GPPayManagerTest {
    private val sku = "gems_100"
    private val pkg = "com.game.pay"
    private val app = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<GpGoodsBean>()
    private var callback: IConsumeCallback? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun args(type: Int) = Bundle().apply {
        putString("key", "pub-key"); putString("packageName", pkg); putString("productId", sku); putInt("transferType", type)
        putParcelable("gpGoods", GpGoodsBean().apply { channel = "gp"; currency = "USD"; money = "4.99"; transactionId = "T42" })
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun pay(type: Int, request: Boolean = true): Pair<Activity, GPPayManager> = activity().let { a ->
        a to GPPayManager.createInstance(a, args(type)).also { if (request) it.requestPay(); idle() }
    }

    private fun owned(): Purchase? {
        var p: Purchase? = null
        IabHelper(app, "pub-key").queryInventoryAsync { _, inv -> p = inv.getPurchase(sku) }
        idle(); return p
    }

    private fun gameService(bindable: Boolean) {
        val cn = ComponentName(pkg, "$pkg.PayService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setPackage(pkg).setData(Uri.parse("$pkg://aidl_service")), cn,
            object : IPayPluginService.Stub() {
                override fun consumeBySDK(goods: GpGoodsBean, cb: IConsumeCallback) { received += goods; callback = cb }
            })
        if (!bindable) shadowOf(app).declareComponentUnbindable(cn)
    }

    private fun assertPaidGoods(g: GpGoodsBean) {
        assertEquals(listOf("gp", "USD", "4.99", "T42"), listOf(g.channel, g.currency, g.money, g.transactionId))
        assertTrue(g.receipt.contains(sku)); assertFalse(g.signature.isNullOrEmpty())
    }

    private fun resultGoods(a: Activity): GpGoodsBean {
        assertTrue(a.isFinishing); assertEquals(300, shadowOf(a).resultCode)
        return shadowOf(a).resultIntent.getParcelableExtra("gpGoods", GpGoodsBean::class.java)!!.also(::assertPaidGoods)
    }

    private fun assertError(a: Activity, code: Int) {
        assertTrue(a.isFinishing); assertEquals(RESULT_FAILED, shadowOf(a).resultCode)
        assertEquals(code, shadowOf(a).resultIntent.getIntExtra("errorCode", 0))
    }

    @After
    fun consumeLeftover() {
        IabHelper.setPaid(sku, false)
        if (owned() != null) { pay(5001, false).second.onSdkConsumeSuccess(); idle() }
        assertNull(owned())
    }

    @Test
    fun badArgsAndUserCancelFinishWithTheirCodes() {
        val a = activity(); GPPayManager.createInstance(a, null); assertError(a, CODE_INVALID_ARGUMENT)
        val b = activity(); GPPayManager.createInstance(b, Bundle()).onUserCancel(); assertError(b, CODE_USER_CANCEL)
    }

    @Test
    fun unpaidPurchaseFinishesWithIabError() = assertError(pay(5001).first, CODE_IAB_ERROR)

    @Test
    fun paidPurchaseReturnsGoodsThenSdkConsumeConsumesAndFinishesOk() {
        IabHelper.setPaid(sku, true)
        val (a, m) = pay(5001)
        resultGoods(a)
        m.onSdkConsumeSuccess(); idle()
        assertEquals(200, shadowOf(a).resultCode); assertNull(owned())
    }

    @Test
    fun ownedPurchaseFoundAtSetupIsDispatchedAgainWithoutNewFlow() {
        IabHelper.setPaid(sku, true)
        val receipt = resultGoods(pay(5001).first).receipt
        IabHelper.setPaid(sku, false) // a new purchase flow would now fail
        assertEquals(receipt, resultGoods(pay(5001).first).receipt)
    }

    @Test
    fun gameServiceSuccessConsumesAndFinishesOk() {
        IabHelper.setPaid(sku, true); gameService(true)
        val a = pay(5000).first
        assertPaidGoods(received.single()); assertFalse(a.isFinishing)
        callback!!.onSuccess(); idle()
        assertEquals(200, shadowOf(a).resultCode); assertNull(owned())
    }

    @Test
    fun gameServiceFailFinishesWithItsCodeAndKeepsPurchase() {
        IabHelper.setPaid(sku, true); gameService(true)
        val a = pay(5000).first
        callback!!.onFail(-42, "declined")
        assertError(a, -42); assertNotNull(owned())
    }

    @Test
    fun purchaseAfterGameServiceDisconnectWaitsForTheRebind() {
        IabHelper.setPaid(sku, true); gameService(true)
        val (a, m) = pay(5000)
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(ComponentName(pkg, "$pkg.PayService"))
        m.startIabSetup(a, "pub-key"); idle()
        assertEquals(2, received.size); assertPaidGoods(received[1])
    }

    @Test
    fun unbindableGameServiceFallsBackToActivityResult() {
        IabHelper.setPaid(sku, true); gameService(false)
        resultGoods(pay(5000).first); assertTrue(received.isEmpty())
    }
}
