/*
 * Runs Google Play in-app billing through IabHelper for six crystal SKUs, which map to product
 * codes 50001 to 50006. init sets up billing, then consumes any owned SKUs and reports each as a
 * restored purchase. buyIAP records currentSku and currentProductType and queries the inventory
 * again on the main thread. It consumes leftovers, and payJudge then launches the purchase flow
 * only when the query worked and the chosen SKU is no longer unconsumed. A finished purchase is
 * consumed and reported through handleOrderID with JSON from makeReviceData, and refusals and
 * failures go through setBuyIAPCallBack. The listeners share the static current SKU and the
 * instance fields exceptionOrder, billingReady and unconsumedPurchases.
 */
package com.zenrezo.game.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.appsflyer.AppsFlyerLib;
import com.zenrezo.game.tools.KeyUtil;
import com.zenrezo.game.util.MyIapUtil;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.CaveApplication;

public class GPMainActivity extends Activity implements PayInterface
{
	static final String TAG = "GPMainActivity TAG";
	/**
	 * Set by buyGPIAP and read later by the asynchronous listeners, so starting a new purchase
	 * before the last one ends overwrites them.
	 */
	static String currentSku = "0";  //当前购买的商品SKU
	static int currentProductType = 0;  //当前购买的商品编号
	
    private static GPMainActivity instance = null;

    private static Context mContext = null;
    IabHelper mHelper;
    int mTank;
    public static final int HANDLER_GP_TIMELINE = 1211;
    public static int RC_REQUEST = 10001; // (arbitrary) request code for the purchase flow
    public static final int HANDLER_TEST = 1;
    private static String RECOVERY = "recoveryOrders";
    /**
     * Ordered the same as codes 50001 to 50006 in buyGPIAP and getSkuID. Both inventory listeners
     * scan only these SKUs.
     */
    static String[] sku_arry = {"iap_crystals_6", "iap_crystals_18", "iap_crystals_30", "iap_crystals_68",
            "iap_crystals_128", "iap_crystals_328"};
    /**
     * Set true when an inventory query fails and cleared when a consume finishes. payJudge refuses
     * to buy while it is true.
     */
    private Boolean exceptionOrder = false;//是否异常订单
    /**
     * Becomes false only when setup fails and never returns to true, so every later payJudge
     * refuses.
     */
    private Boolean billingReady = true;
    /**
     * Filled by paymGotInventoryListener, with entries removed as they are consumed. payJudge
     * blocks buying any SKU still listed here.
     */
    private List<Purchase> unconsumedPurchases = new ArrayList<Purchase>();

    /**
     * Returns the object that init registered. Before init, it builds a plain instance whose
     * mHelper stays null.
     */
    public static GPMainActivity getInstance(){
        if(instance==null){
        	instance=new GPMainActivity();
        }
        return instance;
    }
    /**
     * Must run before any purchase. Setup is asynchronous, and on success it queries the inventory
     * at once, so purchases left from earlier sessions are consumed and reported at startup.
     */
    public void init(Context context)
    {
        mContext = context;
        instance=this;
        String base64EncodedPublicKey = "";
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    billingReady = false;
                    return;
                }

                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Maps a product code to its SKU, for example 50004 to "iap_crystals_68". Any code outside
     * 50001 to 50006 does nothing and sends no callback.
     */
    public void buyGPIAP(Context context, int type)
    {
    	switch(type)
		{
			case 50001:
				try
				{
					currentProductType = 50001;
					currentSku = "iap_crystals_6";
					getPrice(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case 50002:
			try
			{
				currentProductType = 50002;
				currentSku = "iap_crystals_18";
				getPrice(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
				break;
			case 50003:
			try
			{
				currentProductType = 50003;
				currentSku = "iap_crystals_30";
				getPrice(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
				break;
			case 50004:
				try
				{
					currentProductType = 50004;
					currentSku = "iap_crystals_68";
					getPrice(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
				case 50005:
					try
					{
						currentProductType = 50005;
						currentSku = "iap_crystals_128";
						getPrice(false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
			case 50006:
				try
				{
					currentProductType = 50006;
					currentSku = "iap_crystals_328";
					getPrice(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
    }
    
    
    /**
     * The query runs on the main looper. If the call throws on the spot (for example, a
     * NullPointerException when mHelper is null), status 8 is reported.
     */
    private void getPrice(final boolean skuu)
    {
        Handler hand = new Handler(Looper.getMainLooper()); // 将消息通知让主线程去处理
        hand.post(new Runnable() {
            public void run() {
                try
                {
                        mHelper.queryInventoryAsync(paymGotInventoryListener);//先查询未消耗订单，再支付
                }catch(Exception e)
                {
                    e.printStackTrace();
                    setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, 8);
                }
            }
        });
    }
    
    /**
     * Restored purchases pass a code from getSkuID and isRevice true. A fresh purchase passes
     * currentProductType and false, which becomes the platformRestore flag.
     */
    private void handleOrderID(int paycode, Purchase purchaseList, Boolean isRevice)
    {
    	MyIapUtil.callBuyIAPSuccess(paycode, MyIapUtil.PAY_TYPE_GOOGLE_PAY, makeReviceData(purchaseList,isRevice));
    }
    
    /**
     * handleActivityResult returns true for the pending purchase request. Activity.RESULT_CANCELED
     * (0) reports a cancel, RESULT_FIRST_USER (1) reports a failure, and RESULT_OK (-1) leaves the
     * outcome to mPurchaseFinishedListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            if(resultCode == 0)
            {
                setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, MyIapUtil.PAY_STATUS_CANCEL);
            }
            else if(resultCode == -1)
            {
            }
            else if(resultCode == 1)
            {
                setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, MyIapUtil.PAY_STATUS_FAILED);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Disposes of and nulls the helper. The consume listeners check mHelper for null before
        // acting.
        if (mHelper != null)
        {
            mHelper.dispose();
        }
        mHelper = null;
    }
    
    public IabHelper backHelper()
    {
    	return mHelper;
    }

    boolean mIsPremium = false;
    /**
     * Startup pass: collects every owned SKU into a new list and consumes them in one batch. A
     * failed query marks exceptionOrder.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {	
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                exceptionOrder = true;
            } else {

                List<Purchase> productList = new ArrayList<Purchase>();

                for(int i=0;i<sku_arry.length;i++)
                {
                    if(inventory.hasPurchase(sku_arry[i]))
                    {
                        productList.add(inventory.getPurchase(sku_arry[i]));
                    }
                }
                mHelper.consumeAsync(productList, mFinishedListener);
            }
        }
    };

    /**
     * Purchase-time pass. Clearing the list first keeps entries from an earlier attempt from
     * blocking this one. A failed query goes straight to payJudge, which then reports status 8.
     */
    IabHelper.QueryInventoryFinishedListener paymGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                exceptionOrder = true;
                payJudge();
            } else {
                unconsumedPurchases.clear();
                
                for(int i=0;i<sku_arry.length;i++)
                {
                    if(inventory.hasPurchase(sku_arry[i]))
                    {
                        unconsumedPurchases.add(inventory.getPurchase(sku_arry[i]));
                    }
                }
                mHelper.consumeAsync(unconsumedPurchases, paymFinishedListener);
            }
        }
    };

    /**
     * Result and purchase lists share indices. Each success is reported as a restore and its first
     * matching SKU entry is removed, while failed consumes stay listed. For example, when buying
     * crystals_68 with crystals_6 and crystals_68 owned, if only crystals_6 consumes, payJudge
     * finds crystals_68 still listed and reports status 8.
     */
    IabHelper.OnConsumeMultiFinishedListener paymFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) {
            if (mHelper == null) {
                payJudge();
            } else {
                exceptionOrder = false;
                for (int index = 0; index < result.size(); index++) {
                    if (result.get(index).isSuccess()) {
                        handleOrderID(getSkuID(purchase.get(index).getSku()), purchase.get(index),true);//补单成功，回调并从未消耗列表中去除
                        for (int i = 0; i < unconsumedPurchases.size(); i++) {
                            if (unconsumedPurchases.get(i).getSku().equals(purchase.get(index).getSku())) {
                                unconsumedPurchases.remove(i);
                                break;
                            }
                        }
                    }
                }
                payJudge();
            }
        }
    };
    /**
     * A successful purchase is consumed only when its SKU equals currentSku, and any other SKU
     * gets no callback.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure())
            {
                setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, MyIapUtil.PAY_STATUS_FAILED);
            }
            else if (purchase.getSku().equals(currentSku))
            {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    /**
     * Startup batch: reports each consumed purchase as a restore and does not call payJudge,
     * because no purchase is waiting.
     */
    IabHelper.OnConsumeMultiFinishedListener mFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) {
            if (mHelper != null) {
                exceptionOrder = false;
                for (int index = 0; index < result.size(); index++) {
                    if (result.get(index).isSuccess()) {
                        handleOrderID(getSkuID(purchase.get(index).getSku()), purchase.get(index),true);//补单成功，回调
                    }
                }
            }
        }
    };
    /**
     * On success, reports currentProductType with platformRestore 0. On failure, it retries the
     * consume with this same listener and reports a failure, so each failed retry repeats both
     * steps.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    if (result.isSuccess())
                    {
                        exceptionOrder = false;
                        handleOrderID(currentProductType, purchase,false);
                    }
                    else
                    {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    	setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, MyIapUtil.PAY_STATUS_FAILED);
                    }
                }
            };

    /**
     * Every refusal reports status 8, whether billing setup failed, the query failed or currentSku
     * is still unconsumed. The context given to init must be an Activity for the cast before
     * launchPurchaseFlow.
     */
    public void payJudge()
    {
        if (billingReady) {
            Boolean hasUnconsumedPurchase = false;
            for (int i = 0; i < unconsumedPurchases.size(); i++) {
                if (unconsumedPurchases.get(i).getSku().equals(currentSku)) {
                    hasUnconsumedPurchase = true;
                    break;
                }
            }
            if (!exceptionOrder && !hasUnconsumedPurchase) {
                    mHelper.launchPurchaseFlow((Activity) mContext, currentSku, RC_REQUEST, mPurchaseFinishedListener);//支付
            } else {
                setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, 8);
            }
        } else {
            setBuyIAPCallBack(MyIapUtil.PAY_TYPE_GOOGLE_PAY, 8);
        }
    }

	public void setBuyIAPCallBack(int payType, int statusType) {
		MyIapUtil.callBuyIAPCallBack(payType, statusType);
	}

	/**
	 * receiveData holds the purchase JSON and signature serialized as its own JSON string, so it
	 * shows up as an escaped string inside the outer object. The result looks like
	 * {"platformRestore":1,"receiveData":"{...}","transactionIndetifier":orderId}, with key order
	 * set by HashMap.
	 */
	public String makeReviceData(Purchase purchaseList, Boolean isRecovery) {
		Map<String, Object> jsonMap= new HashMap<String, Object>();
		jsonMap.put("platformRestore", isRecovery?1:0);
		Map<String, Object> receiveJsonMap= new HashMap<String, Object>();
		receiveJsonMap.put("INAPP_PURCHASE_DATA", purchaseList.getOriginalJson());
		receiveJsonMap.put("INAPP_DATA_SIGNATURE", purchaseList.getSignature());
		
		jsonMap.put("receiveData", JSON.toJSONString(receiveJsonMap));
		jsonMap.put("transactionIndetifier", purchaseList.getOrderId());
	
		String equipmentJson = JSON.toJSONString(jsonMap);
		return equipmentJson;
}

	/**
	 * Reverse of buyGPIAP's mapping. An unknown SKU returns 0, which then goes out as the product
	 * code.
	 */
	public int getSkuID(String Sku)
	{
		if (Sku.equals("iap_crystals_6"))
			return 50001;
		else if (Sku.equals("iap_crystals_18"))
			return 50002;
		else if (Sku.equals("iap_crystals_30"))
			return 50003;
		else if (Sku.equals("iap_crystals_68"))
			return 50004;
		else if (Sku.equals("iap_crystals_128"))
			return 50005;
		else if (Sku.equals("iap_crystals_328"))
			return 50006;
        return 0;
	}
	/**
	 * PayInterface entry point; passes itself as the context.
	 */
	@Override
	public void buyIAP(int type) {
		buyGPIAP(this, type);
	}

	/**
	 * Sends an AppsFlyer purchase event. Revenue is the PayBaseInfo price, or 0 when there is
	 * none, and the currency is always labelled CNY. The user id comes from KeyUtil and falls back
	 * to the AppsFlyer app user id when empty. payCode only appears in the log.
	 */
	public void buySuccessNotify(int paytype, final String payCode) {
		System.out.println("buySuccessNotify ");
		String eventName = "af_purchase";//内购
		String payUserId = "";
		String payNowType = "";
		int payNowAmount = 0;
		String payNowCurrencyType = "";
		PayBaseInfo thisItemInfo = PayBaseUtil.getPayInfo(paytype);
		if(thisItemInfo != null) {
			payNowAmount = thisItemInfo.price;
		}
		payNowCurrencyType = "CNY";
		payNowType = "GooglePlay";

		payUserId = KeyUtil.getKtUserId();
		if(payUserId.equals("")){
			payUserId = AppsFlyerLib.getInstance().getAppUserId();
		}
		System.out.println(payNowType +" buySuccessNotify  productType="+paytype+" transactionId="+payCode +"  amount=" + payNowAmount);
		//上报这次购买
		Map<String, Object> eventValue = new HashMap<String, Object>();

		eventValue.put( "af_revenue", payNowAmount);
		eventValue.put( "af_content_type", payNowType);
		eventValue.put( "af_content_id", payUserId);
		eventValue.put( "af_currency", payNowCurrencyType);

		AppsFlyerLib.getInstance().trackEvent(CaveApplication.getContextObject(), eventName, eventValue);

	}
}
