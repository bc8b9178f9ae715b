package com.fenlabex.videoalbum.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IVideoAlbumService extends IInterface {

	/**
	 * Server-side base: a service subclasses this and implements the methods, and onTransact
	 * unpacks each call in the same argument order its Proxy method writes them.
	 */
	public static abstract class Stub extends Binder implements
			IVideoAlbumService {
		/**
		 * These codes are the wire protocol shared by Proxy and onTransact. Proxy repeats them as
		 * literals (3, 12, 6 and so on), so renumbering one means changing the matching literal,
		 * and both processes must use the same numbering.
		 */
		static final int TRANSACTION_delete = 3;
		static final int TRANSACTION_getPictureVideoAlbumUploadInfo = 12;
		static final int TRANSACTION_getServiceSyncState = 6;
		static final int TRANSACTION_getServiceUploadState = 7;
		static final int TRANSACTION_getVideoAlbumDataList = 2;
		static final int TRANSACTION_getVideoVideoAlbumUploadInfo = 13;
		static final int TRANSACTION_pause = 4;
		static final int TRANSACTION_registerManager = 1;
		static final int TRANSACTION_resume = 5;
		static final int TRANSACTION_setIsPlayingVideo = 9;
		static final int TRANSACTION_trggerUpdateServerList = 8;
        static final int TRANSACTION_trggerVideoSegmentPreload = 14;
		static final int TRANSACTION_uploadPicture = 10;
		static final int TRANSACTION_uploadVideo = 11;
		/**
		 * Every call starts with this token, and enforceInterface in onTransact rejects a parcel
		 * whose token differs, so the literal strings in Proxy must stay identical to it.
		 */
		private static final String DESCRIPTOR = "com.fenlabex.videoalbum.service.IVideoAlbumService";
		/**
		 * Client-side proxy for a service in another process. Each method recycles both parcels in
		 * finally, so they go back to the pool even when transact or readException throws.
		 */
		private static class Proxy implements IVideoAlbumService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean delete(List<VideoAlbumUploadInfo> itemToDelete)
					throws RemoteException {
				Parcel _data;
				Parcel _reply;
				boolean _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = false;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					_data.writeTypedList(itemToDelete);
					// Flags 0 make this a blocking call. readException rethrows an exception
					// reported by the service before any result is read.
					mRemote.transact(3, _data, _reply, 0);
					_reply.readException();
					// The stub writes 1 for true and 0 for false.
					int i = _reply.readInt();
					if (i != 0)
						_result = true;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getInterfaceDescriptor() {
				return "com.fenlabex.videoalbum.service.IVideoAlbumService";
			}

			@Override
			public VideoAlbumUploadInfo getPictureVideoAlbumUploadInfo(
					String hashId, int width, int height, String dc)
					throws RemoteException {
				Parcel _data;
				Parcel _reply;
				VideoAlbumUploadInfo _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = null;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					// The order hashId, width, height, dc must match the reads in onTransact.
					// Fields carry no tags, so swapping two of them silently misreads.
					_data.writeString(hashId);
					_data.writeInt(width);
					_data.writeInt(height);
					_data.writeString(dc);
					mRemote.transact(12, _data, _reply, 0);
					_reply.readException();
					// A leading 0 means the service returned null and nothing follows. Any other
					// value means a VideoAlbumUploadInfo follows.
					int i = _reply.readInt();
					if (i != 0)
						_result = VideoAlbumUploadInfo.CREATOR
								.createFromParcel(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getServiceSyncState() throws RemoteException {
				Parcel _data;
				Parcel _reply;
				int _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = 0;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					mRemote.transact(6, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getServiceUploadState() throws RemoteException {
				Parcel _data;
				Parcel _reply;
				int _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = 0;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					mRemote.transact(7, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<VideoAlbumUploadInfo> getVideoAlbumDataList(int startIndex)
					throws RemoteException {
				Parcel _data;
				Parcel _reply;
				List<VideoAlbumUploadInfo> _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = null;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					_data.writeInt(startIndex);
					mRemote.transact(2, _data, _reply, 0);
					_reply.readException();
					// This yields null when the service returned a null list and an empty list
					// when it returned an empty one.
					_result = _reply.createTypedArrayList(VideoAlbumUploadInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public VideoAlbumUploadInfo getVideoVideoAlbumUploadInfo(
					String hashId, int width, int height, String dc,
					double duration, int transpose) throws RemoteException {
				Parcel _data;
				Parcel _reply;
				VideoAlbumUploadInfo _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = null;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					// The order is the same as in the picture call, with duration and transpose
					// after it. onTransact reads them in exactly this sequence.
					_data.writeString(hashId);
					_data.writeInt(width);
					_data.writeInt(height);
					_data.writeString(dc);
					_data.writeDouble(duration);
					_data.writeInt(transpose);
					mRemote.transact(13, _data, _reply, 0);
					_reply.readException();
					int i = _reply.readInt();
					if (i != 0)
						_result = VideoAlbumUploadInfo.CREATOR
								.createFromParcel(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void pause() throws RemoteException {
				Parcel _data;
				Parcel _reply;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					mRemote.transact(4, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerManager(IVideoAlbumManager manager)
					throws RemoteException {
				Parcel _data;
				Parcel _reply;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					IBinder localIBinder;
					// A null manager travels as a null binder, and asInterface on the stub side
					// turns it back into null.
					if (manager != null)
						localIBinder = manager.asBinder();
					else
						localIBinder = null;
					_data.writeStrongBinder(localIBinder);
					mRemote.transact(1, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resume() throws RemoteException {
                Parcel _data;
				Parcel _reply;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					mRemote.transact(5, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setIsPlayingVideo(boolean isPlaying)
					throws RemoteException {
				Parcel _data;
				_data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					// The boolean travels as an int: 1 for true, 0 for false. The stub treats any
					// nonzero value as true.
					int i = 1;
					if (!isPlaying)
						i = 0;
					_data.writeInt(i);
					// Flag 1 makes this a one-way call. There is no reply parcel, the caller does
					// not wait for the service, and exceptions thrown by the service never reach
					// the caller. For this reason the stub writes no reply for codes 8, 9 and 14.
					mRemote.transact(9, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public VideoAlbumUploadInfo uploadPicture(String file,
					IVideoAlbumUploadProgress listener) throws RemoteException {
				Parcel _data;
				Parcel _reply;
				VideoAlbumUploadInfo _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = null;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					_data.writeString(file);
					IBinder localIBinder;
					// The listener's binder lets the service call onProgressUpdate back into this
					// process. A null listener sends a null binder.
					if (listener != null)
						localIBinder = listener.asBinder();
					else
						localIBinder = null;
						_data.writeStrongBinder(localIBinder);
						mRemote.transact(10, _data, _reply, 0);
						_reply.readException();
						int i = _reply.readInt();
						if (i != 0) {
							_result = VideoAlbumUploadInfo.CREATOR
									.createFromParcel(_reply);
						} else {
							_result=null;
						}

					}
					finally {
						_reply.recycle();
						_data.recycle();
					}
				return _result;

				}

			@Override
			public VideoAlbumUploadInfo uploadVideo(String file,
					IVideoAlbumUploadProgress listener) throws RemoteException {
				Parcel _data;
				Parcel _reply;
				VideoAlbumUploadInfo _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = null;
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					_data.writeString(file);
					_data.writeStrongBinder(listener != null ? listener.asBinder(): null);
						mRemote.transact(11, _data, _reply, 0);
						_reply.readException();
						int i = _reply.readInt();
                        if (i != 0) {
							_result = VideoAlbumUploadInfo.CREATOR
									.createFromParcel(_reply);
						} else {
							_result=null;
						}
					}
					finally {
						_reply.recycle();
						_data.recycle();
					}
				return _result;

				}

			@Override
			public void trggerUpdateServerList() throws RemoteException {
				Parcel _data;
				_data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
					mRemote.transact(8, _data, null, 1);
				} finally
				{
					_data.recycle();
				}

			}

            @Override
            public void trggerVideoSegmentPreload(String hashid) throws RemoteException {
				Parcel _data;
				_data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.fenlabex.videoalbum.service.IVideoAlbumService");
                    _data.writeString(hashid);
					mRemote.transact(14, _data, null, 1);
				} finally
				{
					_data.recycle();
				}

			}

		}

		/**
		 * Cast an IBinder object into an IVideoAlbumService interface,
		 * generating a proxy if needed.
		 */
		public static IVideoAlbumService asInterface(IBinder obj) {
			// A null binder gives null, so callers must check the result before using it.
			if (obj == null) {
				return null;
			}
			// Within the same process the Stub itself is returned and calls skip parceling
			// entirely. Otherwise calls go through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IVideoAlbumService)) {
				return (IVideoAlbumService) iin;
			}
			return new Stub.Proxy(obj);
		}

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// This registers the object under DESCRIPTOR, so queryLocalInterface in asInterface
			// can find it locally.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean z;
			switch (code) {
			// Answers the framework's query for this binder's descriptor.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				z = true;
				break;

			case TRANSACTION_registerManager: {
				// enforceInterface throws SecurityException when the token is not DESCRIPTOR, and
				// it does so before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				IVideoAlbumManager manager = IVideoAlbumManager.Stub
						.asInterface(data.readStrongBinder());
				this.registerManager(manager);
				reply.writeNoException();
				z = true;
				break;
			}

			case TRANSACTION_getVideoAlbumDataList: {
				data.enforceInterface(DESCRIPTOR);
				int startIndex = data.readInt();
				List<VideoAlbumUploadInfo> _result = this
						.getVideoAlbumDataList(startIndex);
				reply.writeNoException();
				// A null list written here is read back by the proxy as null.
				reply.writeTypedList(_result);
				z = true;
				break;
			}

			case TRANSACTION_delete: {
				data.enforceInterface(DESCRIPTOR);
				List<VideoAlbumUploadInfo> itemToDelete = data.createTypedArrayList(VideoAlbumUploadInfo.CREATOR);
				boolean _result = this.delete(itemToDelete);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				z = true;
				break;
			}

			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				this.pause();
				reply.writeNoException();
				z = true;
				break;
			}

			case TRANSACTION_resume: {
				data.enforceInterface(DESCRIPTOR);
				this.resume();
				reply.writeNoException();
				z = true;
				break;
			}

			case TRANSACTION_getServiceSyncState: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getServiceSyncState();
				reply.writeNoException();
				reply.writeInt(_result);
				z = true;
				break;
			}

			case TRANSACTION_getServiceUploadState: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getServiceUploadState();
				reply.writeNoException();
				reply.writeInt(_result);
				z = true;
				break;
			}

			// This is a one-way code, so nothing is written to reply. This matches flag 1 and the
			// null reply in Proxy.
			case TRANSACTION_trggerUpdateServerList: {
				data.enforceInterface(DESCRIPTOR);
				this.trggerUpdateServerList();
				z = true;
				break;
			}

			case TRANSACTION_setIsPlayingVideo: {
				data.enforceInterface(DESCRIPTOR);
				boolean isPlaying = data.readInt() != 0 ? true : false;
				this.setIsPlayingVideo(isPlaying);
				z = true;
				break;
			}

			case TRANSACTION_uploadPicture: {
				VideoAlbumUploadInfo _result;
					data.enforceInterface(DESCRIPTOR);
					String file = data.readString();
					IVideoAlbumUploadProgress listener = IVideoAlbumUploadProgress.Stub
							.asInterface(data.readStrongBinder());
					_result = uploadPicture(file, listener);
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						// Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a
						// return value.
						_result.writeToParcel(reply, 1);
					} else
					 {
						reply.writeInt(0);
					}
					z = true;
					break;
				}

			case TRANSACTION_uploadVideo: {
				VideoAlbumUploadInfo _result;
				data.enforceInterface(DESCRIPTOR);
				String file = data.readString();
				IVideoAlbumUploadProgress listener = IVideoAlbumUploadProgress.Stub
						.asInterface(data.readStrongBinder());
				_result = this.uploadVideo(file, listener);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				z = true;
				break;
			}

			case TRANSACTION_getPictureVideoAlbumUploadInfo: {
				VideoAlbumUploadInfo _result;
				data.enforceInterface(this.DESCRIPTOR);
				String hashId = data.readString();
				int width = data.readInt();
				int height = data.readInt();
				String dc = data.readString();
				_result = this.getPictureVideoAlbumUploadInfo(hashId,
						width, height, dc);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				z = true;
				break;
			}

			case TRANSACTION_getVideoVideoAlbumUploadInfo: {
				VideoAlbumUploadInfo _result;
				data.enforceInterface(this.DESCRIPTOR);
				String hashId = data.readString();
				int width = data.readInt();
				int height = data.readInt();
				String dc = data.readString();
				double duration = data.readDouble();
				int transpose = data.readInt();
				_result = this.getVideoVideoAlbumUploadInfo(hashId,
						width, height, dc, duration, transpose);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				z = true;
				break;
			}

            case TRANSACTION_trggerVideoSegmentPreload: {
				data.enforceInterface(DESCRIPTOR);
                String hashid = data.readString();
				this.trggerVideoSegmentPreload(hashid);
				z = true;
				break;
			}

			// Unknown codes go to Binder, which returns false for them.
			default:
				z = super.onTransact(code, data, reply, flags);
				break;
			}
			return z;
		}

	}

	public VideoAlbumUploadInfo getPictureVideoAlbumUploadInfo(String hashId, int width, int height, String dc) throws RemoteException;

	public int getServiceSyncState() throws RemoteException;

	public int getServiceUploadState() throws RemoteException;

	public List<VideoAlbumUploadInfo> getVideoAlbumDataList(int startIndex)
            throws RemoteException;

	public VideoAlbumUploadInfo getVideoVideoAlbumUploadInfo(String hashId, int width, int height, String dc, double duration, int transpose) throws RemoteException;

	public void pause() throws RemoteException;


	public void registerManager(IVideoAlbumManager manager)
			throws RemoteException;

	public void resume() throws RemoteException;
	public boolean delete(List<VideoAlbumUploadInfo> itemToDelete)
			throws RemoteException;

	public void setIsPlayingVideo(boolean isPlaying) throws RemoteException;

	public void trggerUpdateServerList() throws RemoteException;


	public VideoAlbumUploadInfo uploadPicture(String file,
			IVideoAlbumUploadProgress listener) throws RemoteException;

	public VideoAlbumUploadInfo uploadVideo(String file,
			IVideoAlbumUploadProgress listener) throws RemoteException;

    public void trggerVideoSegmentPreload(String hashid) throws RemoteException;

}
