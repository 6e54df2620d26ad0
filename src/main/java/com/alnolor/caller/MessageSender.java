package com.alnolor.caller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// aidl开发类
public interface MessageSender extends IInterface {

    /**
     * Server-side base class: a subclass supplies the methods, and onTransact routes each incoming
     * call to one of them by its transaction code.
     */
    abstract class Stub extends Binder implements MessageSender

    {
        private static final String DESCRIPTOR = "com.alnolor.caller.MessageSender";
        static final int TRANSACTION_getCallState = 5;
        static final int TRANSACTION_isDialing = 4;
        static final int TRANSACTION_querySipCallParam = 9;
        static final int TRANSACTION_sendMessage = 1;
        static final int TRANSACTION_setAccountInfo = 3;
        static final int TRANSACTION_setBinder = 2;
        static final int TRANSACTION_setCallRecordUploadFinished = 7;
        static final int TRANSACTION_setRongYingCallNumber = 6;
        static final int TRANSACTION_setSmsUploadFinished = 8;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static MessageSender asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy around nothing.
            if (binder == null)
                return null;
            IInterface binder1 = binder.queryLocalInterface(DESCRIPTOR);
            // A local implementation is returned as is, so same-process calls skip parceling
            // entirely.
            if (binder1 != null && (binder1 instanceof MessageSender))
                return (MessageSender) binder1;
            else
                return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int i, android.os.Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (i)
            {
                default:
                    return super.onTransact(i, data, reply, flags);
                // This is the binder interface-query code. It answers with the descriptor and
                // skips enforceInterface, since the caller may not know the interface yet.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendMessage:
                    // The interface token is the first thing in the parcel, so it must be checked
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    sendMessage(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setBinder:
                    data.enforceInterface(DESCRIPTOR);
                    setBinder(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAccountInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the same order Proxy writes them. Parcels carry no
                    // field names, so swapping two reads silently swaps the values.
                    setAccountInfo(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isDialing:
                    data.enforceInterface(DESCRIPTOR);
                    boolean flag = isDialing();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0. Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((flag ? 1 : 0)));
                    return true;
                case TRANSACTION_getCallState:
                    data.enforceInterface(DESCRIPTOR);
                    // Proxy writes the flag as an int, 1 or 0. Nonzero maps back to true.
                    getCallState(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setRongYingCallNumber:
                    data.enforceInterface(DESCRIPTOR);
                    setRongYingCallNumber(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCallRecordUploadFinished:
                    data.enforceInterface(DESCRIPTOR);
                    setCallRecordUploadFinished(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSmsUploadFinished:
                    data.enforceInterface(DESCRIPTOR);
                    setSmsUploadFinished(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_querySipCallParam:
                    data.enforceInterface(DESCRIPTOR);
                    // Five strings then three ints, in the same order Proxy writes them.
                    querySipCallParam(
                            data.readString(),
                            data.readString(),
                            data.readString(),
                            data.readString(),
                            data.readString(),
                            data.readInt(),
                            data.readInt(),
                            data.readInt()
                    );
                    // Unlike the other cases, this one breaks out and gets its reply header from
                    // the shared writeNoException below.
                    break;
            }
            reply.writeNoException();
            return true;
        }

        /**
         * The default may be installed only once; a second call after a successful one throws.
         * Passing null returns false and leaves it unset, so a later call can still succeed.
         */
        public static boolean setDefaultImpl(MessageSender messagesender) {
            if (com.alnolor.caller.MessageSender.Stub.Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (messagesender != null) {
                com.alnolor.caller.MessageSender.Stub.Proxy.sDefaultImpl = messagesender;
                return true;
            } else {
                return false;
            }
        }

        public static MessageSender getDefaultImpl() {
            return com.alnolor.caller.MessageSender.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side: each method packs its arguments into a parcel and sends it through mRemote
         * under the matching code.
         */
        private static class Proxy implements MessageSender {
            private IBinder mRemote;

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void getCallState(String s, String s1, boolean flag)
                    throws RemoteException {
                // Both parcels come from the pool. The finally block recycles them on every exit
                // path, including the early return to the default implementation and a thrown
                // RemoteException.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    byte byte0;
                    if (flag)
                        byte0 = 1;
                    else
                        byte0 = 0;
                    parcel.writeInt(byte0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default is installed, does the call go to it. Otherwise
                    // the reply is read as usual.
                    if (!mRemote.transact(Stub.TRANSACTION_getCallState, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().getCallState(s, s1, flag);
                        return;
                    }
                    // Rethrows any exception the remote side wrote in place of writeNoException.
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public boolean isDialing() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean flag = false;
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The reply holds the exception header first and then the result int, so the
                    // two reads must stay in this order.
                    if (mRemote.transact(Stub.TRANSACTION_isDialing, parcel, parcel1, 0) || Stub.getDefaultImpl() == null) {
                        parcel1.readException();
                        if (parcel1.readInt() != 0)
                            flag = true;
                        return flag;
                    } else {
                        return Stub.getDefaultImpl().isDialing();
                    }
                }
                finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void querySipCallParam(String s, String s1, String s2, String s3,
                               String s4, int i, int j, int k)
                    throws RemoteException
            {
                Parcel parcel;
                Parcel parcel1;
                parcel = Parcel.obtain();
                parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    parcel.writeString(s2);
                    parcel.writeString(s3);
                    parcel.writeString(s4);
                    parcel.writeInt(i);
                    parcel.writeInt(j);
                    parcel.writeInt(k);
                    if(mRemote.transact(Stub.TRANSACTION_querySipCallParam, parcel, parcel1, 0) || Stub.getDefaultImpl() == null)
                    {
                        parcel1.readException();
                        return;
                    }
                    Stub.getDefaultImpl().querySipCallParam(s, s1, s2, s3,s4, i,j, k);
                }finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public void sendMessage(String s) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    if (!mRemote.transact(Stub.TRANSACTION_sendMessage, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendMessage(s);
                        return;
                    }
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public void setAccountInfo(String s, String s1, String s2)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    parcel.writeString(s1);
                    parcel.writeString(s2);
                    if (!mRemote.transact(Stub.TRANSACTION_setAccountInfo, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAccountInfo(s, s1, s2);
                        return;
                    }
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public void setBinder(IBinder ibinder) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder(ibinder);
                    if (!mRemote.transact(Stub.TRANSACTION_setBinder, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setBinder(ibinder);
                        return;
                    }
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public void setCallRecordUploadFinished(String s)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    if (!mRemote.transact(Stub.TRANSACTION_setCallRecordUploadFinished, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setCallRecordUploadFinished(s);
                        return;
                    }
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public void setRongYingCallNumber(String s)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    if (!mRemote.transact(Stub.TRANSACTION_setRongYingCallNumber, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setRongYingCallNumber(s);
                        return;
                    }
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            @Override
            public void setSmsUploadFinished(String s)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(s);
                    if (!mRemote.transact(Stub.TRANSACTION_setSmsUploadFinished, parcel, parcel1, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setSmsUploadFinished(s);
                        return;
                    }
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return;
            }

            Proxy(IBinder ibinder) {
                mRemote = ibinder;
            }

            /**
             * This static default is shared by every Proxy and set only through setDefaultImpl.
             */
            public static MessageSender sDefaultImpl;
        }
    }

    /**
     * A do-nothing implementation: isDialing always returns false and asBinder returns null, so it
     * cannot be handed across processes.
     */
    class Default implements MessageSender {
        @Override
        public void getCallState(final String callId, final String state, final boolean incoming) throws RemoteException {
        }

        @Override
        public boolean isDialing() throws RemoteException {
            return false;
        }

        @Override
        public void querySipCallParam(final String sip_user, final String sip_password, final String sip_server, final String sip_proxy, final String callee, final int srtp, final int localPort, final int network_type) throws RemoteException {
        }

        @Override
        public void sendMessage(final String msg) throws RemoteException {
        }

        @Override
        public void setAccountInfo(final String callID, final String user, final String pass) throws RemoteException {
        }

        @Override
        public void setBinder(final IBinder recipient) throws RemoteException {
        }

        @Override
        public void setCallRecordUploadFinished(final String callId) throws RemoteException {
        }

        @Override
        public void setRongYingCallNumber(final String phoneNumber) throws RemoteException {
        }

        @Override
        public void setSmsUploadFinished(final String messageId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    void setAccountInfo(String sUserName, String sPassword, String sDomain)
            throws RemoteException;

    void setBinder(IBinder ibinder)
            throws RemoteException;

    void sendMessage(String s)
            throws RemoteException;

    boolean isDialing()
            throws RemoteException;

    void getCallState(String s, String s1, boolean flag)
            throws RemoteException;

    void setRongYingCallNumber(String number) throws RemoteException;

    void setCallRecordUploadFinished(String callId) throws RemoteException;

    void setSmsUploadFinished(String smsObjectId) throws RemoteException;

    void querySipCallParam(String sip_user, String sip_password, String sip_server, String sip_proxy, String callee, int srtp, int localPort, int network_type) throws RemoteException;
}
