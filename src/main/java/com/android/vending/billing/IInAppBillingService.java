/*
 * Stand-in for the Play Store's in-app billing AIDL interface (com.android.vending.billing
 * .IInAppBillingService): the Java that the AIDL compiler generates for an interface holding the
 * four calls the app makes (getSkuDetails, getBuyIntent, getPurchases, consumePurchase), in that
 * order: the interface, its Stub (asInterface, onTransact) and the Stub's Proxy, which parcel each
 * call through a Binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play Store's billing service, as the app calls it.
 */
public interface IInAppBillingService extends IInterface {

	/**
	 * Base of a local billing service; asInterface gives a caller the service itself when it is in
	 * the same process, else a Proxy to its Binder.
	 */
	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind a Binder: the local object, or a Proxy that parcels each call.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IInAppBillingService)
				return (IInAppBillingService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getSkuDetails: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					Bundle skusBundle = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
					Bundle result = this.getSkuDetails(apiVersion, packageName, type, skusBundle);
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_getBuyIntent: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String sku = data.readString();
					String type = data.readString();
					String developerPayload = data.readString();
					Bundle result = this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_getPurchases: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					String continuationToken = data.readString();
					Bundle result = this.getPurchases(apiVersion, packageName, type, continuationToken);
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_consumePurchase: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String purchaseToken = data.readString();
					int result = this.consumePurchase(apiVersion, packageName, purchaseToken);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** A Bundle is parcelled as a presence flag, then its content. */
		static void writeBundle(Parcel parcel, Bundle bundle) {
			if (bundle != null) {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		static Bundle readBundle(Parcel parcel) {
			return (0 != parcel.readInt()) ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		/**
		 * Parcels each call to a billing service in another process.
		 */
		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					writeBundle(_data, skusBundle);
					mRemote.transact(Stub.TRANSACTION_getSkuDetails, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(sku);
					_data.writeString(type);
					_data.writeString(developerPayload);
					mRemote.transact(Stub.TRANSACTION_getBuyIntent, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(type);
					_data.writeString(continuationToken);
					mRemote.transact(Stub.TRANSACTION_getPurchases, _data, _reply, 0);
					_reply.readException();
					return readBundle(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(apiVersion);
					_data.writeString(packageName);
					_data.writeString(purchaseToken);
					mRemote.transact(Stub.TRANSACTION_consumePurchase, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Details (JSON in DETAILS_LIST) of the products named in skusBundle's ITEM_ID_LIST.
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * A BUY_INTENT (PendingIntent) that opens the store's buy screen for the product.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * The products owned and not consumed, a page at a time.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * Uses up an owned product so it can be bought again; returns a response code.
	 */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
