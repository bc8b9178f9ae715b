package com.fenlabex.videoalbum.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to report upload progress. A client passes a Stub subclass to
 * uploadPicture or uploadVideo.
 */
public interface IVideoAlbumUploadProgress extends IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IVideoAlbumUploadProgress {

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IVideoAlbumUploadProgress interface,
		 * generating a proxy if needed.
		 */
		public static IVideoAlbumUploadProgress asInterface(IBinder obj) {
			// A null binder gives a null listener, so the service sees null when the client passed
			// none.
			if (obj == null) {				
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IVideoAlbumUploadProgress) {
				return (IVideoAlbumUploadProgress) iin;
			} 
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {					
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onProgressUpdate: {
				data.enforceInterface(DESCRIPTOR);
				String videoHashKey = data.readString();
				float progress = data.readFloat();
				this.onProgressUpdate(videoHashKey, progress);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * This must equal the token written by Proxy, because enforceInterface rejects any other.
		 */
		private static final String DESCRIPTOR = "com.fenlabex.videoalbum.service.IVideoAlbumUploadProgress";
		static final int TRANSACTION_onProgressUpdate = 1;

		private static class Proxy implements IVideoAlbumUploadProgress {

			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {				
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {				
				return DESCRIPTOR;
			}

			@Override
			public void onProgressUpdate(String videoHashKey, float progress)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				// Do the IPC.
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(videoHashKey);
					_data.writeFloat(progress);
					// Flags 0 make this synchronous. The service's thread blocks until the
					// client's onProgressUpdate returns, and an exception thrown there comes back
					// through readException.
					mRemote.transact(TRANSACTION_onProgressUpdate, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

	}

	/**
	 * Upload progress update callback.
	 * 
	 * @param itemhashKey
	 * @param progress
	 * @throws RemoteException
	 */
	public void onProgressUpdate(String itemhashKey, float progress)
			throws RemoteException;

}
