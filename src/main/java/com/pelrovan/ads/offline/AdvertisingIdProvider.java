/*
 * Fetches the advertising id by binding to the Play services advertising-id service and making one
 * raw binder call. The calling thread waits up to 10 seconds for the connection callback to hand
 * over the binder through a one-slot queue. It then sends a parcel carrying only the interface
 * token and reads the id string from the reply. The parcels are recycled and the service is
 * unbound in finally blocks, whether the call returns or throws.
 */
package com.pelrovan.ads.offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from the advertising-id service of Google Play services. It throws
 * when that service is missing or does not answer, and on the main thread, where waiting for the
 * binding would block.
 */
public class AdvertisingIdProvider {

	static final String SERVICE_PACKAGE = "com.google.android.gms";
	static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws Exception {
		// ServiceConnection callbacks arrive on the main thread, so polling for the binder there
		// would always wait out the full timeout.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");
		// Throws NameNotFoundException when Play services is not installed, before any bind is
		// attempted.
		context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);

		// Capacity 1: if a reconnect delivers a second binder before the poll, offer drops it
		// rather than blocking the callback.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IllegalStateException("Advertising id service not available");
		try {
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null)
				throw new IllegalStateException("Advertising id service did not answer");
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(SERVICE_INTERFACE);
				// FIRST_CALL_TRANSACTION is the transaction code of the interface's first method.
				// readException rethrows any exception the service wrote before its result.
				binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				reply.readException();
				return new Info(reply.readString());
			} finally {
				reply.recycle();
				data.recycle();
			}
		} finally {
			context.unbindService(connection);
		}
	}
}
