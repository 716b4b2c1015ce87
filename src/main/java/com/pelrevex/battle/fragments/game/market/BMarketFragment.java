/*
 * Shows a pull-to-refresh list of store products and runs in-app purchases through the Play
 * billing service, which is bound over AIDL when the view is created. A refresh GETs the product
 * array from the market URL, then asks the billing service for localized price, title and
 * description per SKU before redrawing the list. Tapping a row requests a buy intent and launches
 * it with PURCHASE_REQUEST_CODE, while onPurchaseDone consumes consumable items and then posts the
 * purchase to the game server. The products list backs the adapter and is refilled in place by
 * both the GET and the POST replies, and mService stays null until the connection callback fires.
 */
package com.pelrevex.battle.fragments.game.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BProductModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.popup.BPopup;
import com.pelrevex.battle.popup.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMarketFragment extends BFragment {

	/**
	 * The buy intent is launched from the activity, so the result reaches the activity's
	 * onActivityResult; the code is public so the activity can match it.
	 */
	public static final int PURCHASE_REQUEST_CODE = 1001;
	
	/**
	 * Compared against the RESPONSE_CODE entry of each bundle the billing service returns.
	 */
	private static final int				BILLING_RESPONSE_RESULT_OK 			= 0;
	private static final int 				BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	
	private SwipeRefreshLayout 				swipe;
	private ListView 						list;
	private ProgressHUD 					hud;
	/**
	 * This same instance is handed to the adapter, so it is cleared and refilled rather than
	 * reassigned; a new list would leave the adapter showing the old contents.
	 */
	private ArrayList<BProductModel>		products = new ArrayList<BProductModel>();
	private MarketListAdapter				adapter;
	/**
	 * Kept so mustRefresh and the HUD cancel listener can tell whether a load is still executing.
	 */
	private BJsonArrayRequest		request;
	
	//Market
	private IInAppBillingService 			mService;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		swipe = (SwipeRefreshLayout)inflater.inflate(R.layout.f_market, container, false);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		list = (ListView)swipe.findViewById(R.id.listView);
		
		// getView is overridden and inflates its own cell, so the text view id given here is not
		// used for binding.
		adapter = new MarketListAdapter(getActivity(), R.layout.v_market_cell, R.id.listView, products);
		
		list.setAdapter(adapter);	
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final BProductModel product = adapter.getItem(position);
				try {
					// Billing API version 3, item type "inapp", empty developer payload. If the
					// service is not yet bound, mService is null and the exception is caught
					// below, so the tap does nothing.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), 
							product.sku, "inapp", "");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if(response == BILLING_RESPONSE_RESULT_OK) {
						PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						getActivity().startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, 
								new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} else if( response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
						// Consume the owned item, then retry the purchase
						consumeProduct(product, null);
						// Runs the same handler again with the same arguments so the purchase is
						// retried once the owned copy has been consumed.
						onItemClick(parent, view, position, id);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only at the very top: first item visible and its top
				// edge at 0, or no child yet. With the first item visible but its top at -12,
				// swipe is disabled so scrolling back up does not start a refresh.
				final boolean enabled = (firstVisibleItem == 0) && 
						(listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0);
				swipe.setEnabled(enabled);
			}
		});
		
		// The explicit package restricts the bind to the Play Store's billing service;
		// BIND_AUTO_CREATE starts it if needed, and mService is set later in mServiceConn.
		Intent sIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		sIntent.setPackage("com.android.vending");
		getActivity().bindService(sIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		BTracking.trackScreen(getScreenName());
		
		return swipe;
	}

	@Override
	protected String getScreenName() {
		return "Market";
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // mService is null before connecting and after onServiceDisconnected, and in those cases
        // the unbind is skipped.
        if(mService != null) {
        	getActivity().unbindService(mServiceConn);
        }
	}
	
	@Override
	public int getContainerId() {
		return R.id.fragment_container;
	}
	
	@Override
	public boolean mustRefresh() {
		// Loads only when nothing is loaded and no request is in flight, so returning to the
		// fragment mid-load does not start a second request.
		return products.isEmpty() && (request == null || !request.isExecuting());
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		// The HUD is cancelable; cancelling aborts a running request and stops the swipe spinner.
		hud = ProgressHUD.show(getActivity(), BApplication.getStr(R.string.hud_loading_market), true, true, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(request != null && request.isExecuting()) {
							request.cancel();
						}
						swipe.setRefreshing(false);
						hud.dismiss();
					}
		});
		
		request = new BJsonArrayRequest(Method.GET, BNetwork.URL_MARKET, null,
				new BRequest.BAListener<JSONArray>() {
					@Override
					public void onErrorResponse(final BRequest<JSONArray> sourceRequest, 
					                            final VolleyError error, final JSONArray extra) {
						final BPopup popup = new BPopup();
						popup.setText(error.toString());
						popup.setRetainInstance(true);
						popup.show(getFragmentManager(), "popup");
						
						swipe.setRefreshing(false);
						if(hud != null) {
							hud.dismiss();
						}
					}
					@Override
					public void onResponse(final BRequest<JSONArray> sourceRequest, 
					                       final JSONArray product_array) {
						// Cleared before refilling; a malformed element ends the loop there,
						// keeping the products parsed before it.
						products.clear();
						
						try {
							for(int i = 0; i < product_array.length(); i++) {
								products.add(new BProductModel(product_array.getJSONObject(i)));
							}
						} catch(JSONException e) {
							e.printStackTrace();
						}
						
						// Only the success path reaches the details lookup; the error path closes
						// the spinner and HUD itself.
						updateProductDetails();
					}
		});
		
		request.execute();
	}
	
	/**
	 * Pages through the owned in-app items, starting with a null continuation, consumes the first
	 * purchase whose SKU matches and stops; if none matches, it recurses with the next page token
	 * until no token is returned. Errors are printed and swallowed.
	 */
	private void consumeProduct(final BProductModel product, final String continuation) {
		try {
			Bundle results = mService.getPurchases(3, getActivity().getPackageName(), "inapp", continuation);
			int response = results.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> skuList 			= results.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> dataList			= results.getStringArrayList("INAPP_PURCHASE_DATA_LIST"); 
				String continuationToken 			= results.getString("INAPP_CONTINUATION_TOKEN");
				
				// The SKU and data lists are parallel: index i in both describes the same
				// purchase.
				for (int i = 0; i < dataList.size(); ++i) {
					String sku 		= skuList.get(i);
					if(sku.equals(product.sku)) {
						String 		purchaseData 	= dataList.get(i);
						JSONObject 	jsonObject 		= new JSONObject(purchaseData);
						
						// The purchase token inside the purchase JSON identifies which purchase to
						// consume.
						mService.consumePurchase(3, getActivity().getPackageName(), jsonObject.getString("purchaseToken"));
						return ;
					}
				}
				
				// Look further in the next page of owned items
				if(continuationToken != null) {
					consumeProduct(product, continuationToken);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onPurchaseDone(final String productSku, final String token, final String orderId) {
		try {
			BProductModel product = productForSku(productSku);
			// Consumables are consumed first and the server is told only when consumption returns
			// OK; other types, and SKUs not in the current list (product null), go straight to the
			// server.
			if(product != null && product.type == BProductModel.Type.CONSUMMABLE) {
				int response = mService.consumePurchase(3, getActivity().getPackageName(), token);
				if(response == BILLING_RESPONSE_RESULT_OK) {
					notifyBattleServer(productSku, token, orderId);
				}
			} else {
				notifyBattleServer(productSku, token, orderId);
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search returning the first match, or null when the SKU is not in the loaded list.
	 */
	public BProductModel productForSku(final String itemSku) {
		for(BProductModel model : products) {
			if(model.sku.equals(itemSku)) {
				return model;
			}
		}
		return null;
	}
	
	private void updateProductDetails() {
		// The query holds every SKU currently loaded from the server.
		ArrayList<String> skuList = new ArrayList<String>();
		for(BProductModel p : products) {
			skuList.add(p.sku);
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			Bundle results = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
			int response = results.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> responseList = results.getStringArrayList("DETAILS_LIST");
				String thisResponse;
				for (int i = 0; i < responseList.size(); ++i) {
					thisResponse 			= responseList.get(i);
					JSONObject object	 	= new JSONObject(thisResponse);
					String sku 				= object.getString("productId");
					
					// Each returned detail updates the first product with that SKU; products
					// missing from DETAILS_LIST keep the values parsed from the server.
					for(BProductModel p : products) {
						if(p.sku.equals(sku)) {
							p.price 		= object.getString("price");
							p.name 			= object.getString("title");
							p.description	= object.getString("description");
							// Price in millionths of the currency unit, e.g. a price of 1.99
							// arrives as 1990000.
							p.priceMicro	= object.getInt("price_amount_micros");
							break;
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Also reached when the billing service is not connected: the list shows the server
		// values and the spinner and HUD close.
		adapter.notifyDataSetChanged();

		swipe.setRefreshing(false);
		BTracking.trackRefresh("Market refresh", BUserManager.currentUser.username, getTime() - startTime);
		if(hud != null) {
			hud.dismiss();
		}
	}
	
	private void notifyBattleServer(final String productSku, final String token, final String orderId) {
		// Capacity 3 matches the three keys put below.
		HashMap<String, String> params = new HashMap<String, String>(3);
		params.put("product", productSku);
		params.put("transaction", token);
		params.put("os", "android");
		
		// Reuses the market URL, but as a POST carrying the purchase details.
		final BJsonRequest request = new BJsonRequest(Method.POST, BNetwork.URL_MARKET, params,
				new BRequest.BAListener<JSONObject>() {
					@Override
					public void onErrorResponse(final BRequest<JSONObject> sourceRequest, 
					                            final VolleyError error, 
					                            final JSONObject extra) {
						final BPopup popup = new BPopup();
						popup.setText(error.toString());
						popup.setRetainInstance(true);
						popup.show(getFragmentManager(), "popup");
						
						swipe.setRefreshing(false);
						if(hud != null) {
							hud.dismiss();
						}
					}
					@Override
					public void onResponse(final BRequest<JSONObject> sourceRequest, 
					                       final JSONObject obj) {
						try {
							// The reply carries the user's advertising flag and the full store
							// list, which replaces products; no details lookup follows, so rows
							// show the server's names and prices.
							BUserManager.currentUser.advertising 	= obj.getBoolean("advertising");
							
							products.clear();
							JSONArray product_array 				= obj.getJSONArray("store");
							for(int i = 0; i < product_array.length(); i++) {
								products.add(new BProductModel(product_array.getJSONObject(i)));
							}
						} catch(JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						swipe.setRefreshing(false);
						if(hud != null) {
							hud.dismiss();
						}
					}
		});
		request.execute();
	}
	
	/**
	 * Binds each row's name, price and icon from the product at that position, reusing a recycled
	 * cell when one is given.
	 */
	public class MarketListAdapter extends ArrayAdapter<BProductModel> {

		public MarketListAdapter(final Activity context, 
		                        final int resource, 
		                        final int textViewResourceId,
		                        final ArrayList<BProductModel> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, final View previousView, final ViewGroup parent) {
			View 			v = previousView;
			if(v == null) {
				v = View.inflate(getActivity(), R.layout.v_market_cell, null);
			}
			// Reads the shared products list directly; it is the same instance the adapter holds,
			// so it matches getItem(position).
			final BProductModel m = products.get(position);
			
			final TextView nameView = (TextView)v.findViewById(R.id.name);
			nameView.setText(m.name);
			
			final TextView priceView = (TextView)v.findViewById(R.id.price);
			priceView.setText(m.price);
			
			final ImageView iconView = (ImageView)v.findViewById(R.id.icon);
			// The loading drawable shows until the image at m.image has been fetched.
			UrlImageViewHelper.setUrlDrawable(iconView, m.image, R.drawable.loading);
			
			return v;
		}
	}
	
	/**
	 * MARKET INIT
	 */
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(final ComponentName name) {
	       // A null mService marks the connection as gone, which onDestroy checks before
	       // unbinding.
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(final ComponentName name, 
	                                  final IBinder service) {
	       // Wraps the binder in the billing interface; from here on the getBuyIntent,
	       // getPurchases, getSkuDetails and consumePurchase calls can reach the service.
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
}
