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
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local implementation is returned as is, so same-process calls skip parceling
            // entirely.
            if (localInterface != null && (localInterface instanceof MessageSender))
                return (MessageSender) localInterface;
            else
                return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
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
                    boolean dialing = isDialing();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0. Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((dialing ? 1 : 0)));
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
            public void getCallState(String callId, String state, boolean incoming)
                    throws RemoteException {
                // Both parcels come from the pool. The finally block recycles them on every exit
                // path, including the early return to the default implementation and a thrown
                // RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(callId);
                    data.writeString(state);
                    data.writeInt(incoming ? 1 : 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default is installed, does the call go to it. Otherwise
                    // the reply is read as usual.
                    if (!mRemote.transact(Stub.TRANSACTION_getCallState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().getCallState(callId, state, incoming);
                        return;
                    }
                    // Rethrows any exception the remote side wrote in place of writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public boolean isDialing() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The reply holds the exception header first and then the result int, so the
                    // two reads must stay in this order.
                    if (mRemote.transact(Stub.TRANSACTION_isDialing, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0)
                            result = true;
                        return result;
                    } else {
                        return Stub.getDefaultImpl().isDialing();
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void querySipCallParam(String sip_user, String sip_password, String sip_server, String sip_proxy,
                               String callee, int srtp, int localPort, int network_type)
                    throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sip_user);
                    data.writeString(sip_password);
                    data.writeString(sip_server);
                    data.writeString(sip_proxy);
                    data.writeString(callee);
                    data.writeInt(srtp);
                    data.writeInt(localPort);
                    data.writeInt(network_type);
                    if(mRemote.transact(Stub.TRANSACTION_querySipCallParam, data, reply, 0) || Stub.getDefaultImpl() == null)
                    {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().querySipCallParam(sip_user, sip_password, sip_server, sip_proxy,callee, srtp,localPort, network_type);
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void sendMessage(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    if (!mRemote.transact(Stub.TRANSACTION_sendMessage, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendMessage(msg);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void setAccountInfo(String sUserName, String sPassword, String sDomain)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sUserName);
                    data.writeString(sPassword);
                    data.writeString(sDomain);
                    if (!mRemote.transact(Stub.TRANSACTION_setAccountInfo, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAccountInfo(sUserName, sPassword, sDomain);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void setBinder(IBinder ibinder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(ibinder);
                    if (!mRemote.transact(Stub.TRANSACTION_setBinder, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setBinder(ibinder);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void setCallRecordUploadFinished(String callId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(callId);
                    if (!mRemote.transact(Stub.TRANSACTION_setCallRecordUploadFinished, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setCallRecordUploadFinished(callId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void setRongYingCallNumber(String number)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(number);
                    if (!mRemote.transact(Stub.TRANSACTION_setRongYingCallNumber, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setRongYingCallNumber(number);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            @Override
            public void setSmsUploadFinished(String smsObjectId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(smsObjectId);
                    if (!mRemote.transact(Stub.TRANSACTION_setSmsUploadFinished, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setSmsUploadFinished(smsObjectId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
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

    void sendMessage(String msg)
            throws RemoteException;

    boolean isDialing()
            throws RemoteException;

    void getCallState(String callId, String state, boolean incoming)
            throws RemoteException;

    void setRongYingCallNumber(String number) throws RemoteException;

    void setCallRecordUploadFinished(String callId) throws RemoteException;

    void setSmsUploadFinished(String smsObjectId) throws RemoteException;

    void querySipCallParam(String sip_user, String sip_password, String sip_server, String sip_proxy, String callee, int srtp, int localPort, int network_type) throws RemoteException;
}
