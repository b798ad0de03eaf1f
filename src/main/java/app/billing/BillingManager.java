/*
 * Wraps a Play Billing client as a lazily created, process-wide instance and turns its results
 * into callbacks and stored preferences. billingClient, context, publicKey and the SKU lists are
 * public fields set from outside this class. When setup succeeds, billingListener starts the
 * in-app purchase query, which chains to the subscription query, and loads SkuDetails for in-app
 * and then subscription products into skuDetails. launchPurchase finds the matching SkuDetails and
 * opens the purchase flow. Results come back through onPurchasesUpdated, which verifies
 * signatures, acknowledges subscriptions, consumes other products and notifies the listener lists.
 * Shared state is the vipActive flag, the skuDetails cache and the IAP preferences.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.support.AppUtils;

import app.common.LogBuilder;

import app.billing.listener.PurchaseListener;
import app.billing.listener.RestoreListener;
import app.billing.listener.SetupFinishedListener;
import app.billing.listener.VipListener;

import com.idevsze.office.scanner.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
	/**
	 * 核心对象，通信类
	 */
	public BillingClient billingClient;
	/**
	 * 公钥
	 */
	public String publicKey = null;

	/**
	 * Maps a SKU to its SkuType. launchPurchase records SUBS for every SKU it launches, and
	 * onPurchasesUpdated reads this map before it falls back to skuDetails.
	 */
	public HashMap<String, String> skuTypes;
	/**
	 * Bundle from the latest launchPurchase. It is handed to every purchase callback, so callbacks
	 * always carry the extras of the most recent launch.
	 */
	public Bundle extras;
	/**
	 * 无限时限商品
	 */
	public String lifetimeSku;
	public Context context;
	public boolean debug;
	/**
	 * In test mode isVip reads a test preference and launchPurchase fakes a purchase locally
	 * instead of opening the billing flow.
	 */
	public boolean testMode;
	/**
	 * Created on the first getInstance call.
	 */
	public static BillingManager instance;
	/**
	 * 是否是会员
	 */
	public boolean vipActive;
	/**
	 * Does nothing unless a Google account is stored. It reads the stored expiry (0 if unset) and
	 * registers an ExpiryListener, which wipes the account and expiry preferences once a checked
	 * time passes that value.
	 */
	public static void checkVipExpiry(BillingManager manager) {
		if(TextUtils.isEmpty(AppUtils.getGoogleAccount(manager.context))) return;
		long millis = (long) AppUtils.getIapPref( manager.context, "key_vip_expired_time", 0L);
		ExpiryChecker.getInstance().addListener(new ExpiryListener(manager, millis));
	}

	/**
	 * 监听
	 */
	public BillingClientStateListener billingListener = new BillingClientStateListener() {
		@Override
		public void onBillingServiceDisconnected() {
			// On every disconnect the expiry is checked and the connection is restarted with this
			// same listener, so reconnect attempts repeat as long as the service keeps dropping.
			if(debug) Log.e("b", "onBillingServiceDisconnected.");
			checkVipExpiry(BillingManager.this);
			if(billingClient!=null) {
				billingClient.startConnection(billingListener);
			}
		}

		@Override
		public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
			final int responseCode = billingResult.getResponseCode();

			if (debug) {
				Log.d("b", "onBillingSetupFinished:" + responseCode);
			}

			// On success, order matters: the in-app purchase query (whose listener then queries
			// subscriptions) runs first, then the expiry check, then the SkuDetails load.
			if (responseCode == BillingClient.BillingResponseCode.OK) {
				// The billing client is ready. You can query purchases here.

				//恢复记录
				billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new InAppQueryListener(BillingManager.this));

				checkVipExpiry(BillingManager.this);

				querySkuDetails(BillingClient.SkuType.INAPP);

			} else {
				// On failed setup the remove-ad flag is cleared only when a lifetime SKU is
				// configured. The VIP record is wiped and restore listeners get onRestoreFailed.
				if(!TextUtils.isEmpty(lifetimeSku) && AppUtils.isAdRemoved(context)) {
					AppUtils.setRemoveAdFlag(context, false);
				}
				clearVipRecord();
				//恢复记录
				for (RestoreListener listener : setupListeners) {
					if (listener != null) listener.onRestoreFailed();
				}
			}
			// Runs after either branch. On success it fires before the asynchronous queries have
			// returned.
			for (int i = 0; i < setupFinishedListeners.size(); i++) {
				SetupFinishedListener listener = setupFinishedListeners.get(i);
				if (listener != null) listener.onSetupFinished();
			}
		}
	};

	/**
	 * The same key strings are written as literals in ExpiryListener and SubsQueryListener, so a
	 * change here must be made there too.
	 */
	final static String KEY_VIP_SKU = "key_vip_sku";
	final static String KEY_ACCOUNT_GOOGLE = "key_account_google";
	final static String KEY_VIP_EXPIRED_TIME = "key_vip_expired_time";
	/**
	 * Product IDs to query. A null list skips that type's details query.
	 */
	public List<String> inAppSkus, subsSkus;
	/**
	 * 所有产品
	 */
	public List<SkuDetails> skuDetails = new ArrayList<>();

	public ArrayList<SetupFinishedListener> setupFinishedListeners;
	/**
	 * 恢复记录回调
	 */
	public ArrayList<RestoreListener> setupListeners = new ArrayList<>();

	/**
	 * 刷新或检测是否是VIP
	 */
	public ArrayList<VipListener> vipListeners = new ArrayList<>();
	/**
	 * 购买回调
	 */
	public ArrayList<PurchaseListener> purchaseListeners;

	/**
	 * The three lists set here are the ones not initialised at their declarations.
	 */
	public BillingManager() {
		// 创建后未被保存
		new ArrayList<>();
		purchaseListeners = new ArrayList<>();
		skuTypes = new HashMap<>();
		setupFinishedListeners = new ArrayList<>();
	}

	/**
	 * Double-checked locking, so concurrent first calls still build only one instance.
	 */
	public static BillingManager getInstance() {
		if (instance == null) {
			synchronized (BillingManager.class) {
				if (instance == null) {
					instance = new BillingManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Acts only when a Google account is stored: it blanks the account and sets the expiry time
	 * back to 0.
	 */
	public final void clearVipRecord() {
		if(!TextUtils.isEmpty(AppUtils.getGoogleAccount(context))){
			AppUtils.putIapPref(context, KEY_ACCOUNT_GOOGLE, "");
			AppUtils.putIapPref(context, KEY_VIP_EXPIRED_TIME, 0L);
		}
	}

	/**
	 * Set while a details request is pending. A querySkuDetails call made meanwhile is dropped,
	 * not queued.
	 */
	public boolean querying;

	/**
	 * 获取所有商品信息
	 */
	public final void querySkuDetails(final String sku) {
		if(billingClient == null) return;
		if (querying) return;
		// When INAPP is requested but inAppSkus is null, the else branch runs and subscriptions
		// are queried directly.
		if (BillingClient.SkuType.INAPP.equals(sku) && inAppSkus != null) {
			querying = true;
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(inAppSkus).setType(sku);
			billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
				public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
												 @Nullable List<SkuDetails> list) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
						skuDetails.addAll(list);
					}
					// The flag must be cleared before the chained call, or that call would return
					// at the guard above.
					querying = false;
					// Subscriptions are queried even when the in-app query failed.
					querySkuDetails(BillingClient.SkuType.SUBS);
				}
			});
		}else{
			if(subsSkus == null) return;
			querying = true;
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(subsSkus).setType(BillingClient.SkuType.SUBS);
			billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
				public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
												 @Nullable List<SkuDetails> list) {
					if(debug) Log.d("b", LogBuilder.start("Subs details response:").append(billingResult.getResponseCode()).toString());
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
						skuDetails.addAll(list);
					}
					querying = false;
				}
			});
		}
	}

	/**
	 * Consumes the list one purchase at a time: each callback removes the head and recurses, so
	 * the caller's list is emptied as it goes. A null head or a null client stops the chain and
	 * leaves the rest unconsumed.
	 */
	public final void consumePurchases(final ArrayList<Purchase> purchases){
		if(purchases.size() <= 0) {
			if(debug) Log.e("b", "startConsumeAsync end!");
			return;
		}
		Purchase pc = purchases.get(0);
		if(pc != null){
			if(billingClient == null) return;
			// Consume the purchase async
			final ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(pc.getPurchaseToken())
							.build();
			billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
				public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
					// The head is removed whatever the consume result, so a failed consume is not
					// retried.
					purchases.remove(0);
					consumePurchases(purchases);
				}
			});
		}
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult,
								   @Nullable List<Purchase> list) {
		final int responseCode = billingResult.getResponseCode();

		if (debug) Log.w("b", "onPurchasesUpdated :" + responseCode);

		// Only an OK result with at least one purchase is processed; every other outcome produces
		// one failure notification.
		if (responseCode == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
			for (Purchase purchase : list) {
				if (debug) Log.e("b", LogBuilder.start("handlePurchase for :").append(purchase.getOriginalJson()).toString());

				//验证
				boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
				// A signature is checked only for PURCHASED items. Pending purchases and failed
				// checks both take the failure branch, once per purchase.
				boolean verifyValid = purchased && AppUtils.verifyPurchaseSignature(
								publicKey, purchase.getOriginalJson(), purchase.getSignature());

				if (verifyValid) {
					if (debug) {
						Log.e("b", LogBuilder.start("Purchase verification Success for :").append(purchase.getSignature()).toString());
					}
					// The remove-ad product sets its flag, notifies onRemoveAdPurchased and skips
					// the VIP handling below. It is neither consumed nor acknowledged here.
					if(getSku(purchase).equals(lifetimeSku)){
						for (PurchaseListener listener : purchaseListeners) {
							if (listener != null) listener.onRemoveAdPurchased();
						}
						AppUtils.setRemoveAdFlag(context, true);
						continue;
					}
					// The type comes from skuTypes first, then from skuDetails. A SKU found in
					// neither keeps a null type and is handled as a non-subscription.
					String type = null;
					if(!skuTypes.isEmpty()) {
						type = skuTypes.get(getSku(purchase));
					}

					if (TextUtils.isEmpty(type)) {
						String sku = getSku(purchase);
						type = null;
						for (SkuDetails skud : skuDetails) {
							if (skud.getSku().equals(sku)) {
								type = skud.getType();
								break;
							}
						}
					}

					final boolean subscription = BillingClient.SkuType.SUBS.equals(type);

					//未确认的订阅需要确认
					if (subscription && !purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						billingClient.acknowledgePurchase(
								acknowledgePurchaseParams, new AcknowledgeListener(this));
					}
					if(subscription){
						vipActive = true;
						getSku(purchase);
						notifySubscribed(purchase);
					}

					if(!subscription){
						// A non-subscription whose SKU contains "lifetime" in any case is kept as
						// permanent. Anything else is reported and then consumed so it can be
						// bought again.
						if(getSku(purchase).toLowerCase().contains("lifetime")) {
							// notifyVipActive fires only if isVip already holds, which for a plain
							// lifetime purchase needs vipActive set earlier or test mode.
							notifyVipActive();
							notifyPurchaseFinished();
							notifyPurchase(purchase);
						}else {
							//非订阅的商品全部都消耗了，才能重复购买
							notifyPurchase(purchase);
							final ConsumeParams consumeParams =
									ConsumeParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
							billingClient.consumeAsync(consumeParams, new ConsumeListener(this));
						}
					}

					//只处理是会员的情况
					if(vipActive){
						notifyVipActive();
						notifyPurchaseFinished();

						String lastSku = getSku(purchase);
						// The last SKU that reached this branch is stored, so with several
						// purchases the final one in the list wins.
						AppUtils.putIapPref(context, KEY_VIP_SKU, lastSku);

						String account = null;
						if(TextUtils.isEmpty(account)) continue;

						AppUtils.putIapPref(context, KEY_ACCOUNT_GOOGLE, account);
						long millis = TimeUtil.addPeriod(purchase.getPurchaseTime(), 1);
						AppUtils.putIapPref(context, KEY_VIP_EXPIRED_TIME, millis);
					}
				} else {
					if (debug && purchased) {
						Log.e("b", LogBuilder.start("Purchase signature verification FAILED for :").append(purchase.getOriginalJson()).toString());
					}
					//非法验证记录
					notifyPurchaseFailed();
				}
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			if(debug) Log.e("b", "onIabPurchase isFailure");
			notifyPurchaseFailed();
		} else {
			if(debug) Log.e("b", "onIabPurchase isFailure");
			notifyPurchaseFailed();
		}
	}

	/**
	 * Reports the subscription through the same onPurchaseSuccess callback that notifyPurchase
	 * uses, with the current extras.
	 */
	public final void notifySubscribed(Purchase purchase) {
		for (PurchaseListener listener : purchaseListeners) {
			if (listener != null) listener.onPurchaseSuccess(purchase, extras);
		}
	}

	/**
	 * Listeners are told only when isVip is true at the time of the call.
	 */
	public final void notifyVipActive() {
		if(!isVip()) return;
		for (VipListener listener : vipListeners) {
			if (listener != null) listener.onVipActive();
		}
	}

	public final void notifyPurchase(Purchase purchase) {
		for (PurchaseListener listener : purchaseListeners) {
			if (listener != null) listener.onPurchaseSuccess(purchase, extras);
		}
	}

	public final void notifyPurchaseFailed() {
		for (PurchaseListener listener : purchaseListeners) {
			// Failure callbacks always receive a null purchase, so listeners cannot tell which
			// item failed.
			if (listener != null) listener.onPurchaseFailed(null, extras);
		}
	}

	public final void notifyPurchaseFinished() {
		for (VipListener listener : vipListeners) {
			if (listener != null) listener.onPurchaseFinished();
		}
	}

	@NonNull
	public String getSku(Purchase purchase) {
		// Returns the first SKU of the purchase, or an empty string for a null purchase or an
		// empty SKU list. It never returns null, so callers may call equals and toLowerCase on the
		// result.
		return purchase != null && !purchase.getSkus().isEmpty() ? purchase.getSkus().get(0) : "";
	}

	/**
	 * 是否是会员
	 */
	public boolean isVip() {
		// In test mode the stored test flag alone decides the answer; vipActive is not consulted.
		if(testMode) {
			return (boolean) AppUtils.getIapPref(context, "key_test_purchased", false);
		}
		if(vipActive) return true;
		if(context == null) return false;

		// 账号检查结果未被使用
		TextUtils.isEmpty(AppUtils.getGoogleAccount(context));
		return false;
	}

	/**
	 * 购买状态处理
	 * @param sku 想要购买的sku
	 * @return true 弹出支付窗口
	 */
	public boolean launchPurchase(Activity activity, String sku, Bundle extra) {
		if (billingClient == null || !billingClient.isReady()) {
			final Dialog dialog = new Dialog(activity);
			View view = LayoutInflater.from(activity).inflate(R.layout.layout_simple_iap_dialog, null);
			TextView titleView = view.findViewById(R.id.simple_dialog_title);
			TextView messageView = view.findViewById(R.id.simple_dialog_message);
			Button negativeButton =  view.findViewById(R.id.simple_button_negative);
			Button positiveButton =  view.findViewById(R.id.simple_button_positive);
			titleView.setText(R.string.label_google_purchase_title);
			messageView.setText(R.string.hint_google_purchase_message);
			// The dialog's buttons get listeners that hold this manager and the dialog.
			negativeButton.setOnClickListener(new CancelListener(this, dialog));
			positiveButton.setOnClickListener(new ConfirmListener(this, dialog));
			dialog.setContentView(view);
			dialog.show();
			return false;
		}
		Context ctx = activity.getApplicationContext();
		if (TextUtils.isEmpty(sku)) {
			return false;
		}

		// Builds a purchase from local JSON with an empty signature, marks VIP, stores the test
		// flag and SKU, and notifies listeners. It returns true even if the JSON step throws.
		if(testMode) {
			try {
				JSONObject map = new JSONObject();
				map.put("orderId", "GPA.0000-0000-0000-00001");
				map.put("packageName", activity.getPackageName());
				map.put("productId", sku);
				map.put("purchaseTime", System.currentTimeMillis());
				map.put("autoRenewing", true);
				// The token is the Base64 of the JSON built up to this point.
				map.put("token", Base64.encode(map.toString().getBytes(), Base64.NO_WRAP | Base64.NO_PADDING));
				Purchase purchase = new Purchase(map.toString(), "");
				vipActive = true;
				getSku(purchase);

				AppUtils.putIapPref(ctx, "key_test_purchased", true);
				AppUtils.putIapPref(ctx, KEY_VIP_SKU, getSku(purchase));

				notifySubscribed(purchase);
				notifyVipActive();
				notifyPurchaseFinished();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}

		boolean result = false;

		BillingFlowParams.Builder builder;

		SkuDetails Sku_Details = null;
		for (SkuDetails skud : skuDetails) {
			if (skud.getSku().equals(sku)) {
				if(debug) Log.i("b", skud.getOriginalJson());
				Sku_Details = skud;
				break;
			}
		}

		// SkuDetails must have been loaded by querySkuDetails; until that finishes, every launch
		// returns false.
		if(Sku_Details == null) {
			return result;
		}
		//新购
		this.extras = extra;
		// Every launched SKU is recorded as SUBS whatever its real type, and this entry wins over
		// skuDetails in onPurchasesUpdated.
		skuTypes.put(sku, BillingClient.SkuType.SUBS);
		builder = BillingFlowParams.newBuilder().setSkuDetails(Sku_Details);

		// When VIP is already active, the first active subscription from a synchronous query is
		// replaced with IMMEDIATE_WITH_TIME_PRORATION. If the query fails or finds nothing, a
		// plain new purchase is launched.
		if(vipActive) {
			Purchase.PurchasesResult activePurchases = null;
			if (billingClient != null) {
				activePurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
				if (activePurchases.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					activePurchases = null;
				}
			}
			List<Purchase> purchaseList = activePurchases != null ? activePurchases.getPurchasesList() : null;
			if (purchaseList != null && purchaseList.size() > 0) {
				Purchase activePurchase = purchaseList.get(0);
				builder.setSubscriptionUpdateParams(
						BillingFlowParams.SubscriptionUpdateParams.newBuilder()
								.setOldSkuPurchaseToken(activePurchase.getPurchaseToken())
								.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
								.build());
			}
		}
		BillingFlowParams purchaseParams = builder.build();
		BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);

		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			result = true;
		}
		return result;
	}

}
