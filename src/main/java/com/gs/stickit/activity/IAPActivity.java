/*
 * Sells and restores a single one-time in-app upgrade through the Play Billing client and records
 * the outcome as a boolean in the "sticky_prefs" preferences. init connects the billing client;
 * once setup reports OK, queryItems fetches the product details that launchPurchaseFlow needs to
 * open the purchase screen. Purchase results arrive in onPurchasesUpdated, which acknowledges
 * unacknowledged purchases, sets or clears the IAP_COMPLETE flag and shows a completion dialog
 * through a main-thread handler. restoreAsync and consumeAsync query owned purchases to set or
 * clear the flag again, and the client connection is closed in onDestroy.
 */
package com.gs.stickit.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

import java.util.ArrayList;
import java.util.List;

public class IAPActivity extends BaseActivity implements PurchasesUpdatedListener {

	/**
	 * Single billing connection built in init; every purchase, query, acknowledge and consume call
	 * goes through it, and it is ended in onDestroy.
	 */
	private BillingClient mBillingClient ;
	/**
	 * Product id compared with the first product of each purchase and with the queried product
	 * details; only purchases of this id set IAP_COMPLETE.
	 */
	public static final String SKU_PREMIUM_UPGRADE = "remove_ads_upgrade";
	/**
	 * Preferences file "sticky_prefs", the same one setTheme reads, which holds the IAP_COMPLETE
	 * flag.
	 */
	SharedPreferences mSp ;
	/**
	 * Preference key for the upgrade flag: written true on a confirmed purchase or restore, and
	 * false when a purchase update lists no such purchase or when a consume succeeds.
	 */
	public static final String IAP_COMPLETE="iap_complete" ;
	/**
	 * Details of the upgrade product, null until queryItems receives a matching entry;
	 * launchPurchaseFlow passes it to the billing flow.
	 */
	SkuDetails mIapSku ;
	/**
	 * Handler created on the main thread in init, so the completion dialog requested from
	 * onPurchasesUpdated is shown on that thread.
	 */
	Handler mHandler ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme();
		setContentView(R.layout.activity_iap);
		init();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId() ;
		if( id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reads the saved theme index, which defaults to 0 when unset, and applies the matching
	 * styles; it must run before setContentView in onCreate so the inflated views pick up the
	 * chosen style.
	 */
	private void setTheme()
	{
		int selected_theme = getSharedPreferences("sticky_prefs" , 0)
				.getInt("theme", 0);

		if( selected_theme == 3)
			setTheme(R.style.NewAppTheme4);
		if( selected_theme == 0)
			setTheme(R.style.NewAppTheme1);
		if( selected_theme == 1)
			setTheme(R.style.NewAppTheme2);
		if( selected_theme == 2)
			setTheme(R.style.NewAppTheme3);
		if( selected_theme == 4){
			setTheme(R.style.NewAppTheme5);
		}

		setTheme(Utils.getTheme(selected_theme));

		if( selected_theme == 2)
		{
			setTheme(R.style.PreferenceScreen);
		}
	}
	/**
	 * Wires the toolbar, preferences, completion handler, billing connection and buttons; onCreate
	 * calls it after setContentView because every findViewById here needs the inflated layout.
	 */
	void init(){
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSp = getSharedPreferences("sticky_prefs", 0) ;
		mHandler = new Handler()
		{
			// Any message, whatever its what value, shows the completion dialog; the dialog's
			// button returns RESULT_OK to the caller and closes the screen.
			public void handleMessage(Message msg) {
				showError(getString(R.string.purchase_complete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						setResult(RESULT_OK);
						finish();
					}
				}, false);
				super.handleMessage(msg);
			}
		}  ;

		// enablePendingPurchases is required by the billing library before build, and
		// setListener(this) routes purchase results to onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Utils.Log("onBillingSetupFinished "+billingResult.getResponseCode());

				// Product details are requested only after a successful setup; on any other code
				// mIapSku stays null and no price is shown.
				if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					queryItems();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged; the buy and restore buttons check isReady before they use the
				// client.
				Utils.Log("onBillingServiceDisconnected");
			}
		});

		findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( mBillingClient.isReady()) {
					restoreAsync();
				}
				else{
					showError(getString(R.string.iap_gen_issue) , null );
				}
			}
		});


		findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( mBillingClient.isReady()) {
					launchPurchaseFlow();
				}
				else{
					showError(getString(R.string.iap_gen_issue) , null );
				}
			}
		});

		// The consume button is shown only when logging is enabled, although its click listener is
		// attached in every case.
		if( Utils.LOG_ENABLED){
			findViewById(R.id.consume).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.consume).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				consumeAsync();
			}
		});

	}
	/**
	 * Refuses a second purchase when the stored flag is already set, showing a message whose
	 * button closes the screen; otherwise opens the billing flow for mIapSku, and the result
	 * arrives in onPurchasesUpdated.
	 */
	void launchPurchaseFlow(){
		if(mSp.getBoolean(IAP_COMPLETE , false)){
			showError(getString(R.string.purchased_already), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
		}
		else{
			if( mBillingClient.isReady()) {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(mIapSku)
						.build();
				mBillingClient.launchBillingFlow(this, flowParams);
			}
			else{
				showError(getString(R.string.iap_gen_issue) , null );
			}
		}
	}
	/**
	 * Asks for the details of the single upgrade id as a one-time product; the answer arrives on a
	 * listener, which records the matching entry and shows its price.
	 */
	void queryItems(){
		List<String> skuList = new ArrayList<> ();
		skuList.add(SKU_PREMIUM_UPGRADE);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {

						Utils.Log("onSkuDetailsResponse");
						// A null list skips the loop; if no entry matched, including when the list
						// is empty, mIapSku stays null and a try-later toast appears.
						if( skuDetailsList != null)
						{
							for( SkuDetails iap_detail: skuDetailsList )
							{
								Utils.Log("item : "+iap_detail.getTitle()+" price : "+iap_detail.getPrice());
								if( SKU_PREMIUM_UPGRADE.equals(iap_detail.getSku()) )
								{
									updatePrice(iap_detail.getPrice());
									mIapSku = iap_detail ;
								}
							}
							Utils.Log("sku count : "+skuDetailsList.size());
						}
						if( mIapSku == null)
						{
							Toast.makeText(IAPActivity.this,getString(R.string.try_later) , Toast.LENGTH_SHORT).show();
						}

					}

				});

	}
	/**
	 * Formats the localized price into the iap_price string and posts the text update with
	 * runOnUiThread, so the view is changed on the UI thread whichever thread calls this.
	 */
	void updatePrice(final String price){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.price)).setText(String.format(getString(R.string.iap_price) , price));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the billing connection started in init before the activity is torn down.
		mBillingClient.endConnection();
		super.onDestroy();
	}

	/**
	 * For a non-null list, any purchased upgrade is acknowledged if needed, the flag is set and
	 * the dialog is queued; if no such purchase is in the list, the flag is written false.
	 * Example: a list holding one pending upgrade purchase leaves show_dialog false, clears the
	 * flag and shows nothing. A null list changes neither the flag nor the screen.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		Utils.Log("onPurchasesUpdated");
		boolean show_dialog = false ;
		if( list != null)
		{
			Utils.Log("purchases : "+list.size());
			for(Purchase purchase : list )
			{
				// Only the first product of each purchase is compared with the upgrade id.
				String sku = purchase.getProducts().get(0);
				Utils.Log("sku : "+sku);
				if( SKU_PREMIUM_UPGRADE.equals(sku)
						&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
				{
					if( ! purchase.isAcknowledged()){
						acknowledgePurchase(purchase);
					}
					mSp.edit().putBoolean(IAP_COMPLETE , true).commit();
					show_dialog = true ;
				}
			}
			if( ! show_dialog){
				mSp.edit().putBoolean(IAP_COMPLETE , show_dialog).commit();
			}
		}
		else{
			Utils.Log("purchase list is null");
		}
		if( show_dialog){
			Utils.Log("showing ok dialog...");
			// mDestroyed is inherited from BaseActivity and is reset here before the dialog is
			// queued.
			mDestroyed = false ;
			// Posted to the main-thread handler rather than shown directly from this callback.
			mHandler.sendEmptyMessage(0);
		}
	}
	/**
	 * Acknowledges a purchased, not yet acknowledged purchase by its token; the response is only
	 * logged, and the stored flag does not depend on it.
	 */
	void acknowledgePurchase(Purchase purchase){
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
						new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
								Utils.cLog("Ack result : "+billingResult.getResponseCode());

							}
						});
			}
		}
	}
	/**
	 * Queries owned one-time purchases and reports whether the upgrade is among them, setting the
	 * flag and RESULT_OK the first time it is found.
	 */
	void restoreAsync(){

		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.SkuType.INAPP)
				.build();
		mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult,
												 List<Purchase> list) {
				boolean purchased = false ;
				if( list != null)
				{
					Utils.Log("purchase count : "+list.size());
					for( Purchase purchase : list )
					{

						String sku = purchase.getProducts().get(0);
						if( SKU_PREMIUM_UPGRADE.equals(sku)
								&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

							if( ! purchase.isAcknowledged()){
								acknowledgePurchase(purchase);
							}
							// RESULT_OK is set only when this restore changes the flag from false
							// to true.
							if( ! mSp.getBoolean(IAP_COMPLETE , false)){
								setResult(RESULT_OK);
								mSp.edit().putBoolean(IAP_COMPLETE , true).commit();
							}
							purchased = true ;
							// One verified dialog is shown for each matching purchase in the list;
							// its button closes the screen.
							showError(getString(R.string.purchase_verified) , new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							}, false);
						}
					}
				}
				// Reached for a null list, an empty list or a list with no purchased upgrade; the
				// failure dialog's button does nothing, so the screen stays open.
				if( ! purchased){
					showError(getString(R.string.purchase_verify_failed) , new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
				}
			}
		});
	}
	/**
	 * Consumes every owned purchase whose first product is the upgrade id, whatever its state, and
	 * clears the flag for each consume that returns OK, which makes the product purchasable again.
	 */
	void consumeAsync(){

		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.SkuType.INAPP)
				.build();
		mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if( list != null){
					for( Purchase purchase : list )
					{
						String sku = purchase.getProducts().get(0);
						if( SKU_PREMIUM_UPGRADE.equals(sku)){
							ConsumeParams consumeParams =
									ConsumeParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();

							mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult,
															  String s) {
									Utils.Log("Item consume response : "+billingResult.getResponseCode());
									if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
										mSp.edit().putBoolean(IAP_COMPLETE , false).commit();
									}
								}
							});
						}
					}
				}
			}
		});
	}
}
