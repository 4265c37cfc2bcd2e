/*
 * Defines a Binder-based callback channel whose calls carry lifecycle results (init, start, exit,
 * resource loading), events, errors, messages and network work (RPC, WebSocket, HTTP, downloads)
 * across a process boundary. A holder of an IBinder turns it into a GameCallback through
 * asInterface. In the same process it gets the stub object itself; otherwise it gets a proxy that
 * packs each call's arguments into a Parcel and sends it under a fixed transaction code. The
 * stub's onTransact reads the same fields back in the same order and calls the matching abstract
 * method on its subclass. Both sides must agree on the descriptor string, each method's code and
 * every argument's write order, so changing one side alone corrupts calls.
 */
package app.unity.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Each method has one transaction code, from 1 for onInitSuccess to 23 for onGetFpsCallback, in
 * declaration order. The proxy waits for the receiver on codes 1 through 8, 11 and 22. It sends
 * every other code one-way and returns without waiting.
 */
public interface GameCallback extends IInterface {
    void onInitSuccess() throws RemoteException;

    void onInitFailure(int code, String message) throws RemoteException;

    void onReady() throws RemoteException;

    void onStartSuccess() throws RemoteException;

    void onStartFailure(int code, String message) throws RemoteException;

    void onExitSuccess() throws RemoteException;

    void onExitFailure(int code, String message) throws RemoteException;

    void onAddResourceSuccess(String resource) throws RemoteException;

    /**
     * Unlike onAddResourceSuccess, the proxy sends this one-way, so the caller neither waits for
     * nor sees exceptions thrown by the receiving implementation.
     */
    void onAddResourceFailure(String resource, int code, String message) throws RemoteException;

    /**
     * params goes through Parcel.writeMap, so its keys and values must be types a Parcel can
     * write. The receiver always gets a HashMap. isPostToMain travels as the int 1 or 0.
     */
    void reportEvent(String name, Map params, int tag, boolean isPostToMain) throws RemoteException;

    /**
     * The only call that returns a string: the proxy blocks until the receiver answers. A null
     * result survives the trip, because writeString and readString both carry null.
     */
    String request(String name, Map params, int tag) throws RemoteException;

    void reportError(int type, String location, String message, String content, String extJson) throws RemoteException;

    void onMessage(String key, String value) throws RemoteException;

    void sendRpc(String name, byte[] header, byte[] payload) throws RemoteException;

    void openWebSocket(String url, String protocol, int id) throws RemoteException;

    void sendWebSocketText(String text, int id) throws RemoteException;

    void sendWebSocketBinary(byte[] data, int id) throws RemoteException;

    void closeWebSocket(int id) throws RemoteException;

    void sendHttp(int method, String url, byte[] body, String header, int readTimeout, int writeTimeout, int connectTimeout, int requestId) throws RemoteException;

    void cancelHttp(int requestId) throws RemoteException;

    void downloadFile(String url, int requestId) throws RemoteException;

    /**
     * The boolean result travels back in the reply as an int, and the proxy waits for it. The
     * isNativeCrash argument is likewise sent as 1 or 0.
     */
    boolean onCrashHappen(String traceLog, String message, boolean isNativeCrash) throws RemoteException;

    void onGetFpsCallback(int fps, int frameCount) throws RemoteException;

    /**
     * Receiving-side base: an implementation extends this and supplies the interface methods. The
     * constructor registers this object under the descriptor, so queryLocalInterface on the same
     * binder returns it, and in-process callers skip parceling entirely.
     */
    public static abstract class GameCallbackStub extends Binder implements GameCallback {
        public GameCallbackStub() {
            attachInterface(this, "com.garvitor.unity3d.IGameCallback");
        }

        /**
         * Returns null for a null binder. If the binder is a registered GameCallback in this
         * process, it returns that object directly. For a binder from another process,
         * queryLocalInterface yields null, so the binder is wrapped in a new proxy on each call.
         */
        public static GameCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("com.garvitor.unity3d.IGameCallback");
            return (iInterface != null && iInterface instanceof GameCallback) ? (GameCallback) iInterface : new GameCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it hands out itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Must equal the token every proxy method writes first; enforceInterface throws
            // SecurityException when the incoming token differs.
            String descriptor = "com.garvitor.unity3d.IGameCallback";
            // INTERFACE_TRANSACTION is Binder's standard request for the descriptor and is
            // answered at the bottom without any enforceInterface check.
            if (code != INTERFACE_TRANSACTION) {
                boolean flag;
                switch (code) {
                    default:
                        // Codes outside 1 to 23 go to Binder's own handling of its system
                        // transactions.
                        return super.onTransact(code, data, reply, flags);
                    // One-way calls such as this one write nothing to reply, because the proxy
                    // passes no reply parcel.
                    case 23:
                        data.enforceInterface(descriptor);
                        onGetFpsCallback(data.readInt(), data.readInt());
                        return true;
                    case 22:
                        data.enforceInterface(descriptor);
                        String traceLog = data.readString();
                        String message = data.readString();
                        // Any nonzero int decodes as true, matching the proxy's 1 for true and 0
                        // for false.
                        if (data.readInt() != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        // flag is reused to hold the implementation's answer, which is written
                        // back after the no-exception header.
                        flag = onCrashHappen(traceLog, message, flag);
                        // The header must come before the value, because the proxy calls
                        // readException before readInt. Reversing these would make the proxy
                        // misread the result.
                        reply.writeNoException();
                        reply.writeInt(flag ? 1 : 0);
                        return true;
                    case 21:
                        data.enforceInterface(descriptor);
                        downloadFile(data.readString(), data.readInt());
                        return true;
                    case 20:
                        data.enforceInterface(descriptor);
                        cancelHttp(data.readInt());
                        return true;
                    case 19:
                        data.enforceInterface(descriptor);
                        // Java evaluates arguments left to right, so the reads follow the
                        // parameter order the proxy wrote: method, url, body, header, the read,
                        // write and connect timeouts, then the request id.
                        sendHttp(data.readInt(), data.readString(), data.createByteArray(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                        return true;
                    case 18:
                        data.enforceInterface(descriptor);
                        closeWebSocket(data.readInt());
                        return true;
                    case 17:
                        data.enforceInterface(descriptor);
                        sendWebSocketBinary(data.createByteArray(), data.readInt());
                        return true;
                    case 16:
                        data.enforceInterface(descriptor);
                        sendWebSocketText(data.readString(), data.readInt());
                        return true;
                    case 15:
                        data.enforceInterface(descriptor);
                        openWebSocket(data.readString(), data.readString(), data.readInt());
                        return true;
                    case 14:
                        data.enforceInterface(descriptor);
                        sendRpc(data.readString(), data.createByteArray(), data.createByteArray());
                        return true;
                    case 13:
                        data.enforceInterface(descriptor);
                        onMessage(data.readString(), data.readString());
                        return true;
                    case 12:
                        data.enforceInterface(descriptor);
                        // Reads the int type, then location, message, content and extJson, the
                        // exact order reportError's proxy writes them.
                        reportError(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                        return true;
                    case 11:
                        data.enforceInterface(descriptor);
                        // Map values are rebuilt with the class loader of the implementing
                        // subclass. The reply then carries the no-exception header followed by the
                        // result string.
                        String result = request(data.readString(), data.readHashMap(getClass().getClassLoader()), data.readInt());
                        reply.writeNoException();
                        reply.writeString(result);
                        return true;
                    case 10:
                        data.enforceInterface(descriptor);
                        // Each field is read into a local first, so the reads keep the proxy's
                        // write order: name, map, tag, then the boolean flag.
                        String name = data.readString();
                        HashMap params = data.readHashMap(getClass().getClassLoader());
                        int tag = data.readInt();
                        if (data.readInt() != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        reportEvent(name, params, tag, flag);
                        return true;
                    case 9:
                        data.enforceInterface(descriptor);
                        // Nothing goes into reply here: the proxy sends this code one-way with a
                        // null reply parcel.
                        onAddResourceFailure(data.readString(), data.readInt(), data.readString());
                        return true;
                    case 8:
                        data.enforceInterface(descriptor);
                        onAddResourceSuccess(data.readString());
                        // Writing the no-exception header is what lets the proxy's readException
                        // return normally for this two-way call.
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(descriptor);
                        onExitFailure(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(descriptor);
                        onExitSuccess();
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(descriptor);
                        onStartFailure(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        onStartSuccess();
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        onReady();
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        onInitFailure(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 1:
                        // Code 1 leaves the switch and runs the shared tail below; every other
                        // case returns inside the switch.
                        break;
                }
                // Only code 1 reaches here, so this tail is the onInitSuccess handler.
                data.enforceInterface(descriptor);
                onInitSuccess();
                reply.writeNoException();
                return true;
            }
            // Reached only for INTERFACE_TRANSACTION: replies with the descriptor so a caller can
            // check which interface this binder serves.
            reply.writeString(descriptor);
            return true;
        }

        public static class GameCallbackProxy implements GameCallback {
            /**
             * Every call goes through this binder. If the owning process has died, transact throws
             * a RemoteException, typically DeadObjectException.
             */
            public IBinder remote;

            public GameCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy, so the channel can be passed
                // on or compared by binder.
                return this.remote;
            }

            @Override
            public void onInitSuccess() throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they return to the pool
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so the stub's enforceInterface accepts the call.
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    // Flags 0 make this a blocking two-way call: the thread waits until the stub's
                    // onTransact returns.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side recorded in the reply; otherwise it
                    // consumes the stub's no-exception header.
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onInitFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(code);
                    data.writeString(message);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStartSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStartFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(code);
                    data.writeString(message);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onExitSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onExitFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(code);
                    data.writeString(message);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAddResourceSuccess(String resource) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(resource);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAddResourceFailure(String resource, int code, String message) throws RemoteException {
                // One-way calls obtain no reply parcel, since none is passed to transact.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(resource);
                    data.writeInt(code);
                    data.writeString(message);
                    // FLAG_ONEWAY with a null reply: transact returns once the call is queued, so
                    // no result or receiver exception comes back.
                    this.remote.transact(9, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void reportEvent(String name, Map params, int tag, boolean isPostToMain) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(name);
                    // The map's entries are written value by value, and the stub rebuilds them
                    // with readHashMap.
                    data.writeMap(params);
                    data.writeInt(tag);
                    // Encoded as 1 or 0; the stub treats any nonzero int as true.
                    data.writeInt(isPostToMain ? 1 : 0);
                    this.remote.transact(10, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String request(String name, Map params, int tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(name);
                    data.writeMap(params);
                    data.writeInt(tag);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    // The result follows the exception header, which readException has already
                    // consumed.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportError(int type, String location, String message, String content, String extJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(type);
                    data.writeString(location);
                    data.writeString(message);
                    data.writeString(content);
                    // extJson goes last; the stub's reads for code 12 depend on this five-field
                    // order.
                    data.writeString(extJson);
                    this.remote.transact(12, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(key);
                    data.writeString(value);
                    this.remote.transact(13, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendRpc(String name, byte[] header, byte[] payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(name);
                    // writeByteArray writes a length prefix. A null array is carried as null, and
                    // the stub's createByteArray returns null for it.
                    data.writeByteArray(header);
                    data.writeByteArray(payload);
                    this.remote.transact(14, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void openWebSocket(String url, String protocol, int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(url);
                    data.writeString(protocol);
                    data.writeInt(id);
                    this.remote.transact(15, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendWebSocketText(String text, int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(text);
                    data.writeInt(id);
                    this.remote.transact(16, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendWebSocketBinary(byte[] bytes, int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    // The bytes go before the id, matching the stub's createByteArray then readInt
                    // for code 17.
                    data.writeByteArray(bytes);
                    data.writeInt(id);
                    this.remote.transact(17, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void closeWebSocket(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(id);
                    this.remote.transact(18, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendHttp(int method, String url, byte[] body, String header, int readTimeout, int writeTimeout, int connectTimeout, int requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    // The stub's case 19 reads these eight fields positionally, so reordering,
                    // adding or dropping one here needs the same change there.
                    data.writeInt(method);
                    data.writeString(url);
                    data.writeByteArray(body);
                    data.writeString(header);
                    data.writeInt(readTimeout);
                    data.writeInt(writeTimeout);
                    data.writeInt(connectTimeout);
                    data.writeInt(requestId);
                    this.remote.transact(19, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void cancelHttp(int requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(requestId);
                    this.remote.transact(20, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void downloadFile(String url, int requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(url);
                    data.writeInt(requestId);
                    this.remote.transact(21, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean onCrashHappen(String traceLog, String message, boolean isNativeCrash) throws RemoteException {
                // Stays false unless the reply carries a nonzero int.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeString(traceLog);
                    data.writeString(message);
                    data.writeInt(isNativeCrash ? 1 : 0);
                    // Two-way, unlike most network and report calls, because the caller needs the
                    // receiver's boolean answer.
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                    // A reply int of 1 gives true and 0 gives false, the reverse of the stub's
                    // reply.writeInt(flag ? 1 : 0).
                    if (reply.readInt() != 0)
                        result = true;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onGetFpsCallback(int fps, int frameCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garvitor.unity3d.IGameCallback");
                    data.writeInt(fps);
                    data.writeInt(frameCount);
                    // Sent one-way, so the caller does not block on the receiver and does not
                    // learn whether the receiver handled the values.
                    this.remote.transact(23, data, null, IBinder.FLAG_ONEWAY);
                    return;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
