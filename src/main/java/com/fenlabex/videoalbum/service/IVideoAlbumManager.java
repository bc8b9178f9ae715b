package com.fenlabex.videoalbum.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to tell its client's VideoAlbumManager of list and state changes. The
 * client registers a Stub subclass through IVideoAlbumService.registerManager.
 */
public interface IVideoAlbumManager extends IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IVideoAlbumManager {

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IVideoAlbumManager interface, generating a proxy if
		 * needed.
		 */
		public static IVideoAlbumManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IVideoAlbumManager) {
				return (IVideoAlbumManager) iin;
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
			case TRANSACTION_onVideoAlbumDataListChange:
			case TRANSACTION_onVideoAlbumDataListRemove: {
				data.enforceInterface(DESCRIPTOR);
				VideoAlbumUploadInfo info = data.readInt() != 0
						? VideoAlbumUploadInfo.CREATOR.createFromParcel(data) : null;
				if (code == TRANSACTION_onVideoAlbumDataListChange) {
					this.onVideoAlbumDataListChange(info);
				} else {
					this.onVideoAlbumDataListRemove(info);
				}
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onVideoAlbumDataListInvalidated:
				data.enforceInterface(DESCRIPTOR);
				this.onVideoAlbumDataListInvalidated();
				reply.writeNoException();
				return true;
			case TRANSACTION_onVideoAlbumServiceSyncStateChange:
				data.enforceInterface(DESCRIPTOR);
				this.onVideoAlbumServiceSyncStateChange(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_onVideoAlbumServiceUploadStateChange:
				data.enforceInterface(DESCRIPTOR);
				this.onVideoAlbumServiceUploadStateChange(data.readInt());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static final String DESCRIPTOR = "com.fenlabex.videoalbum.service.IVideoAlbumManager";
		static final int TRANSACTION_onVideoAlbumDataListChange = 1;
		static final int TRANSACTION_onVideoAlbumDataListRemove = 2;
		static final int TRANSACTION_onVideoAlbumDataListInvalidated = 3;
		static final int TRANSACTION_onVideoAlbumServiceSyncStateChange = 4;
		static final int TRANSACTION_onVideoAlbumServiceUploadStateChange = 5;

		private static class Proxy implements IVideoAlbumManager {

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

			private void call(int code, VideoAlbumUploadInfo info, Integer state) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (state != null) {
						_data.writeInt(state);
					} else if (code != TRANSACTION_onVideoAlbumDataListInvalidated) {
						if (info != null) {
							_data.writeInt(1);
							info.writeToParcel(_data, 0);
						} else {
							_data.writeInt(0);
						}
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onVideoAlbumDataListChange(VideoAlbumUploadInfo info) throws RemoteException {
				call(TRANSACTION_onVideoAlbumDataListChange, info, null);
			}

			@Override
			public void onVideoAlbumDataListRemove(VideoAlbumUploadInfo info) throws RemoteException {
				call(TRANSACTION_onVideoAlbumDataListRemove, info, null);
			}

			@Override
			public void onVideoAlbumDataListInvalidated() throws RemoteException {
				call(TRANSACTION_onVideoAlbumDataListInvalidated, null, null);
			}

			@Override
			public void onVideoAlbumServiceSyncStateChange(int state) throws RemoteException {
				call(TRANSACTION_onVideoAlbumServiceSyncStateChange, null, state);
			}

			@Override
			public void onVideoAlbumServiceUploadStateChange(int state) throws RemoteException {
				call(TRANSACTION_onVideoAlbumServiceUploadStateChange, null, state);
			}
		}
	}

	/** An item was added or its state or progress changed. */
	public void onVideoAlbumDataListChange(VideoAlbumUploadInfo info) throws RemoteException;

	/** An item left the list. */
	public void onVideoAlbumDataListRemove(VideoAlbumUploadInfo info) throws RemoteException;

	/** The whole list changed: the client reloads it. */
	public void onVideoAlbumDataListInvalidated() throws RemoteException;

	/** A ServiceSyncState ordinal. */
	public void onVideoAlbumServiceSyncStateChange(int state) throws RemoteException;

	/** A ServiceUploadState ordinal. */
	public void onVideoAlbumServiceUploadStateChange(int state) throws RemoteException;
}
