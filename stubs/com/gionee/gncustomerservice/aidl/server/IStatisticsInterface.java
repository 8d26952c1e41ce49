/*
 * Stand-in for another app's AIDL interface (the customer-service app that ZaltaViaManager binds
 * to ask whether the user joined the improvement plan). Only the members ZaltaViaManager calls:
 * Stub.asInterface and getUserImprovementState, with the usual AIDL proxy over a Binder.
 */
package com.gionee.gncustomerservice.aidl.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStatisticsInterface extends IInterface {

	boolean getUserImprovementState() throws RemoteException;

	abstract class Stub extends Binder implements IStatisticsInterface {
		private static final String DESCRIPTOR = "com.gionee.gncustomerservice.aidl.server.IStatisticsInterface";
		static final int TRANSACTION_getUserImprovementState = IBinder.FIRST_CALL_TRANSACTION;

		public static IStatisticsInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IStatisticsInterface) {
				return (IStatisticsInterface) local;
			}
			return new Proxy(obj);
		}

		private static class Proxy implements IStatisticsInterface {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean getUserImprovementState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getUserImprovementState, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
