/*
 * Stand-in for the Play Store's in-app billing service (bound by the app with the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending), and for
 * its buy screen. It answers unpaid: getSkuDetails gives each asked product a title and a price,
 * getBuyIntent's buy screen answers RESULT_CANCELED (the buyer did not pay) and nothing becomes
 * owned. Only a test may set `paid`: then the buy screen answers RESULT_OK with the purchase
 * (INAPP_PURCHASE_DATA JSON with productId, purchaseToken and orderId, signed in
 * INAPP_DATA_SIGNATURE), the product is owned until consumed, and getPurchases lists it.
 */
package battle.stub.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The Play Store's billing service, answering unpaid unless a test sets paid.
 */
public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/** Every product costs 0,99 €. */
	private static final long PRICE_MICROS = 990000;

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String EXTRA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Whether the buyer pays. False: the store answers "not paid". Only tests set it to true.
	 */
	public boolean paid = false;

	private final Context context;
	/** Owned and not consumed: {sku, purchase data, signature, purchase token}. */
	private final List<String[]> owned = new ArrayList<String[]>();
	private int buyRequests = 0;
	private int orders = 0;
	private KeyPair keys;

	public PlayStoreBillingStandIn(Context context) {
		this.context = context;
	}

	/**
	 * Makes a new stand-in the service that answers the app's bind (for tests and the launcher).
	 */
	public static PlayStoreBillingStandIn install(Application application) {
		PlayStoreBillingStandIn standIn = new PlayStoreBillingStandIn(application);
		Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(STORE_PACKAGE, PlayStoreBillingStandIn.class.getName()), standIn);
		return standIn;
	}

	/**
	 * Plays the buy screen that the activity last opened with startIntentSenderForResult: the
	 * buyer reads it and presses OK, and its answer goes to the activity's onActivityResult.
	 * Returns the screen, finished, for what it showed.
	 */
	public static BuyActivity answerBuyScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
		PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
		Intent buy = Shadows.shadowOf(pending).getSavedIntent();
		BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
		screen.findViewById(android.R.id.button1).performClick();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, shadow.getResultCode(), shadow.getResultIntent());
		return screen;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				JSONObject d = new JSONObject();
				d.put("productId", sku);
				d.put("type", type);
				d.put("price", String.format(Locale.FRANCE, "%.2f €", PRICE_MICROS / 1e6));
				d.put("price_amount_micros", PRICE_MICROS);
				d.put("price_currency_code", "EUR");
				d.put("title", title(sku));
				d.put("description", "Achat intégré : " + title(sku));
				details.add(d.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/**
	 * An owned product must be consumed first. When the buyer pays, the purchase is made here
	 * and its data ride in the buy screen's intent.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		for (String[] purchase : owned) {
			if (purchase[0].equals(sku)) {
				answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
				return answer;
			}
		}

		Intent buy = new Intent(context, BuyActivity.class);
		buy.putExtra(EXTRA_TITLE, title(sku));
		if (paid) {
			String token = UUID.randomUUID().toString();
			String data;
			try {
				JSONObject purchase = new JSONObject();
				purchase.put("orderId", String.format(Locale.ROOT, "GPA.STAND-IN-%05d", ++orders));
				purchase.put("packageName", packageName);
				purchase.put("productId", sku);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", developerPayload);
				purchase.put("purchaseToken", token);
				data = purchase.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			String signature = sign(data);
			owned.add(new String[]{sku, data, signature, token});
			buy.putExtra(EXTRA_PURCHASE_DATA, data);
			buy.putExtra(EXTRA_SIGNATURE, signature);
		}
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buyRequests, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * Every owned product, in one page.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		answer.putString("INAPP_CONTINUATION_TOKEN", null);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < owned.size(); i++) {
			if (owned.get(i)[3].equals(purchaseToken)) {
				owned.remove(i);
				return BILLING_RESPONSE_RESULT_OK;
			}
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * The product's name from its id: "hearts_pack" gives "Hearts pack".
	 */
	private static String title(String sku) {
		String words = sku.replaceAll("[_.\\-]+", " ").trim();
		return words.isEmpty() ? sku : Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	/**
	 * SHA1withRSA signature (Base64) with this store's own key, made at the first purchase.
	 */
	private String sign(String data) {
		try {
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The store's buy screen: tells whether the product was bought and answers so (RESULT_OK with
	 * the purchase, or RESULT_CANCELED) when closed with OK (android.R.id.button1) or Back.
	 */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent buy = getIntent();
			String title = buy.getStringExtra(EXTRA_TITLE);
			String data = buy.getStringExtra(EXTRA_PURCHASE_DATA);

			Intent answer = new Intent();
			TextView text = new TextView(this);
			if (data != null) {
				answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				answer.putExtra(EXTRA_PURCHASE_DATA, data);
				answer.putExtra(EXTRA_SIGNATURE, buy.getStringExtra(EXTRA_SIGNATURE));
				setResult(RESULT_OK, answer);
				text.setText("Achat effectué : " + title + ".");
			} else {
				answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
				setResult(RESULT_CANCELED, answer);
				text.setText("Paiement non effectué : " + title + " n'a pas été acheté.");
			}

			Button ok = new Button(this);
			ok.setId(android.R.id.button1);
			ok.setText("OK");
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(text);
			root.addView(ok);
			setContentView(root);
		}
	}
}
