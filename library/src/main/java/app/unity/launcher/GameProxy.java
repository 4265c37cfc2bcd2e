/*
 * Lets one process drive a game runtime in another and pass it events and network results, using
 * the Android Binder transaction mechanism. A caller gets a GameProxy from Stub.asInterface. In
 * the same process that is the Stub object itself; otherwise it is a Proxy that writes each call's
 * arguments into a Parcel and sends them with a numeric transaction code. On the receiving side
 * Stub.onTransact checks the interface token, reads the arguments back in the order they were
 * written, and calls the matching abstract method that a concrete subclass implements. The
 * transaction codes and the field order of each call form the contract between both sides, so
 * Proxy and onTransact must change together.
 */
package app.unity.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Map;

/**
 * Binder interface with two call styles. Start, resource, exit, lifecycle and surface calls wait for
 * the receiver and rethrow its reported exceptions. Messages, broadcasts, network, download
 * and input callbacks are one-way and return without waiting.
 */
public interface GameProxy extends IInterface
{
    /**
     * The map goes out with Parcel.writeMap and comes back as a HashMap built with the stub's
     * class loader, so every value in it must be a type a Parcel can write; the caller blocks
     * until the receiver's startGame returns.
     */
    void startGame(Map map) throws RemoteException;

    /**
     * Carries one string and nothing else; the caller is held until the receiver's addResource has
     * returned or reported an exception.
     */
    void addResource(String resPath) throws RemoteException;

    /**
     * The launcher id crosses as a plain int and is handed to the receiver unchanged.
     */
    void exit(int launcherId) throws RemoteException;

    /**
     * The callback crosses as a strong binder, which gives the receiver a live object it can call
     * back into the caller through; param, launcherId and callback are written in that order.
     */
    void startRuntime(Map<String, Object> param, int launcherId, GameCallback callback) throws RemoteException;

    /**
     * Header and body are written with writeByteArray, which records each array's length before
     * its bytes, so the receiver gets arrays of the same length as were sent.
     */
    void onRpcBroadcast(String context, byte[] header, byte[] body) throws RemoteException;

    /**
     * The caller does not learn whether the receiver handled the key; the event is optional and a
     * null event arrives as null.
     */
    void onKeyDown(int code, KeyEvent event) throws RemoteException;

    void onKeyUp(int code, KeyEvent event) throws RemoteException;

    /**
     * A null event is sent as a 0 presence flag alone and arrives as null.
     */
    void onTouchEvent(MotionEvent event) throws RemoteException;

    /**
     * Returns only after the receiver's onResume has run, so lifecycle calls made one after
     * another from a single thread are applied in that order.
     */
    void onResume() throws RemoteException;

    void onPause() throws RemoteException;

    void onWindowFocusChanged(boolean hasFocus) throws RemoteException;

    /**
     * Carries the launcher id as its only argument, like exit.
     */
    void onDestroy(int launcherId) throws RemoteException;

    /**
     * Unlike the other control calls this one is sent one-way, so nothing comes back: neither a
     * result nor an exception thrown by the receiver's sendMessage.
     */
    void sendMessage(String action, Map extra, int tag) throws RemoteException;

    // webSocket
    void onWebSocketOpen(String protocol,int reference) throws RemoteException;

    /**
     * Every network and download callback ends with an int reference; the code here only carries
     * it through unchanged.
     */
    void onWebSocketText(String msg,int reference) throws RemoteException;

    void onWebSocketBinary(byte[] msg,int reference) throws RemoteException;

    void onWebSocketFailure(String msg,int reference) throws RemoteException;

    void onWebSocketClose(String msg,int reference) throws RemoteException;

    //http
    void onHttpResponse(int code, String header, byte[] body, int reference) throws RemoteException;

    /**
     * msg is written first and reference second, the same two-field layout as the WebSocket
     * failure and close calls.
     */
    void onHttpFailure(String msg, int reference) throws RemoteException;

    // download
    void onDownloadSuccess(String path,boolean fromCache, int reference) throws RemoteException;

    /**
     * Same layout as onHttpFailure: a string then the reference int.
     */
    void onDownloadFailure(String msg,int reference) throws RemoteException;

    /**
     * Arguments go on the wire as int progress, long total, int reference.
     */
    void onDownloadProgress(int progress,long total,int reference) throws RemoteException;

    /**
     * keyCode and repeatCount are both sent ahead of the event's presence flag.
     */
    void onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)throws RemoteException;

    void onKeyLongPress(int keyCode, KeyEvent event)throws RemoteException;

    void onGenericMotionEvent(MotionEvent motionEvent)throws RemoteException;

    /**
     * Surface calls are sent two-way, unlike the input callbacks, so the caller waits until the
     * receiver has handled the surface; a null surface arrives as null.
     */
    void onSurfaceCreated(Surface surface)throws RemoteException;

    void onSurfaceChanged(Surface surface)throws RemoteException;

    void onSurfaceDestroyed(Surface surface)throws RemoteException;

    /**
     * Receiving side: a concrete subclass supplies the GameProxy methods, the constructor
     * registers it under the descriptor, and onTransact unpacks each incoming Parcel and calls
     * those methods.
     */
    abstract class Stub extends Binder implements GameProxy
    {

        /**
         * Written first into every request and checked by enforceInterface on arrival, so both
         * processes must use the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.garvitor.unity3d.IGameProxy";
        /**
         * Codes are not in declaration order and must be identical in both processes; the 29
         * methods each have their own code, together covering 1 through 29 with no gaps or
         * repeats, all at or above IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_startGame = 2;
        static final int TRANSACTION_exit = 3;
        static final int TRANSACTION_addResource = 5;
        static final int TRANSACTION_startRuntime = 1;

        static final int TRANSACTION_onRpcBroadcast = 10;

        static final int TRANSACTION_onKeyDown = 21;

        static final int TRANSACTION_onKeyUp = 22;

        static final int TRANSACTION_onTouchEvent = 23;

        // game life cycle
        static final int TRANSACTION_onResume = 6;

        static final int TRANSACTION_onPause = 7;

        static final int TRANSACTION_onWindowFocusChanged = 9;

        static final int TRANSACTION_onDestroy = 8;

        static final int TRANSACTION_sendMessage = 4;

        // webSocket
        static final int TRANSACTION_onWebSocketOpen = 11;

        static final int TRANSACTION_onWebSocketText = 12;

        static final int TRANSACTION_onWebSocketBinary = 13;

        static final int TRANSACTION_onWebSocketFailure = 14;

        static final int TRANSACTION_onWebSocketClose = 15;

        //http
        static final int TRANSACTION_onHttpResponse = 16;

        static final int TRANSACTION_onHttpFailure = 17;

        // download
        static final int TRANSACTION_onDownloadSuccess = 18;

        static final int TRANSACTION_onDownloadFailure = 19;

        static final int TRANSACTION_onDownloadProgress = 20;

        static final int TRANSACTION_onKeyMultiple = 24;

        static final int TRANSACTION_onKeyLongPress = 25;

        static final int TRANSACTION_onGenericMotionEvent = 26;

        static final int TRANSACTION_onSurfaceCreated = 27;

        static final int TRANSACTION_onSurfaceChanged = 28;

        static final int TRANSACTION_onSurfaceDestroyed = 29;


        /**
         * attachInterface records this object under DESCRIPTOR, so that queryLocalInterface in the
         * same process returns it and asInterface can skip marshalling.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into a GameProxy in one of three ways: null gives null, a binder
         * whose local interface is a GameProxy is returned as that object, and any other binder is
         * wrapped in a new Proxy.
         */
        public static GameProxy asInterface(IBinder proxy)
        {
            if (proxy == null)
            {
                return null;
            }
            else
            {
                IInterface value = proxy.queryLocalInterface(DESCRIPTOR);
                // A local object is called directly, so maps, events and surfaces are passed as
                // Java references and never go through a Parcel.
                if (value != null && value instanceof GameProxy)
                {
                    return (GameProxy) value;
                }
                else
                {
                    // Each call to asInterface builds a fresh Proxy, and that Proxy holds nothing
                    // but the binder.
                    return new Proxy(proxy);
                }
            }
        }

        /**
         * Returns the stub itself, which is what writeStrongBinder writes when this object is sent
         * to another process.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Handles one incoming call. Each case checks the interface token, reads the fields in
         * exactly the order the matching Proxy method wrote them, then calls the abstract method,
         * and returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            // INTERFACE_TRANSACTION is the system query for the interface name, so it is answered
            // with the descriptor before any token check.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Cases for two-way calls write writeNoException only after the method returns
            // normally; cases for one-way calls write nothing to reply, because the Proxy sent no
            // reply Parcel to wait on.
            switch (code)
            {
                case TRANSACTION_startRuntime:
                    data.enforceInterface(DESCRIPTOR);
                    // The stub class's loader is used to rebuild any parcelable values stored in
                    // the map.
                    Map map = data.readHashMap(getClass().getClassLoader());

                    // launcherId follows the map, matching the write order in Proxy.startRuntime.
                    int launcherId = data.readInt();
                    // Proxy.startRuntime writes a null binder when no callback is given, so the
                    // callback here can be absent.
                    GameCallback callback = GameCallback.GameCallbackStub.asInterface(data.readStrongBinder());
                    // If startRuntime throws, control leaves onTransact before writeNoException,
                    // so the success marker is written only for a call that completed normally.
                    startRuntime(map, launcherId, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startGame:
                    data.enforceInterface(DESCRIPTOR);
                    // startGame carries only the map; no launcher id travels with it.
                    Map params = data.readHashMap(getClass().getClassLoader());
                    startGame(params);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_exit:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int inline, since no other field follows it.
                    exit(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addResource:
                    data.enforceInterface(DESCRIPTOR);
                    String resPath = data.readString();
                    addResource(resPath);
                    reply.writeNoException();
                    return true;
                // The three fields come back as string, map, int, and there is no writeNoException
                // because Proxy.sendMessage sends one-way.
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    String action=data.readString();
                    Map extra = data.readHashMap(getClass().getClassLoader());
                    int tag = data.readInt();
                    sendMessage(action,extra,tag);
                    return true;
                case TRANSACTION_onResume:
                    data.enforceInterface(DESCRIPTOR);
                    // Lifecycle calls carry nothing beyond the interface token, so the method is
                    // called straight after the check.
                    onResume();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPause:
                    data.enforceInterface(DESCRIPTOR);
                    onPause();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDestroy:
                    data.enforceInterface(DESCRIPTOR);
                    // The launcher id is the only field, read inline as with exit.
                    onDestroy(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onWindowFocusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: the Proxy writes 1 or 0, and here any non-zero
                    // value reads as true.
                    boolean hasFocus=data.readInt()!=0;
                    onWindowFocusChanged(hasFocus);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRpcBroadcast:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads run in the written
                    // order: context string, header bytes, body bytes.
                    onRpcBroadcast(data.readString(), data.createByteArray(), data.createByteArray());
                    return true;
                case TRANSACTION_onWebSocketOpen:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads protocol then reference, left to right, matching
                    // Proxy.onWebSocketOpen.
                    onWebSocketOpen(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onWebSocketText:
                    data.enforceInterface(DESCRIPTOR);
                    onWebSocketText(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onWebSocketBinary:
                    data.enforceInterface(DESCRIPTOR);
                    // The byte array comes before the reference here, the reverse of nothing else:
                    // it simply takes the string's place in the text layout.
                    onWebSocketBinary(data.createByteArray(), data.readInt());
                    return true;
                case TRANSACTION_onWebSocketFailure:
                    data.enforceInterface(DESCRIPTOR);
                    onWebSocketFailure(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onWebSocketClose:
                    data.enforceInterface(DESCRIPTOR);
                    onWebSocketClose(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onHttpResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads int, string, bytes, int in that order; for example, code 200, a header
                    // string, a body array and reference 7 come back as those same four values in
                    // the same positions.
                    onHttpResponse(data.readInt(), data.readString(), data.createByteArray(), data.readInt());
                    return true;
                case TRANSACTION_onHttpFailure:
                    data.enforceInterface(DESCRIPTOR);
                    onHttpFailure(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onDownloadSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    String path=data.readString();
                    // fromCache is decoded from the int the Proxy wrote as 1 or 0.
                    boolean fromCache=data.readInt()!=0;
                    int reference=data.readInt();
                    onDownloadSuccess(path, fromCache,reference );
                    return true;
                case TRANSACTION_onDownloadFailure:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadFailure(data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onDownloadProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // The wire layout is int progress, long total, int reference, as the interface
                    // and the Proxy declare them, and the long must be read with readLong. The last
                    // int is progressReference because the onDownloadSuccess case declares reference.
                    int progress=data.readInt();
                    long total=data.readLong();
                    int progressReference=data.readInt();
                    onDownloadProgress(progress, total,progressReference );
                    return true;

                case TRANSACTION_onKeyDown:
                    data.enforceInterface(DESCRIPTOR);
                    // The event stays null unless the presence flag is non-zero. The code int
                    // comes before the flag, so a key press parcel holds token, code, 1 and then
                    // the event fields, while a null event leaves token, code, 0.
                    KeyEvent eventKeyDown=null;
                    int keyDownCode = data.readInt();
                    if(data.readInt()!=0){
                        // KeyEvent.CREATOR rebuilds the event from the fields that
                        // event.writeToParcel wrote on the sending side.
                        eventKeyDown = KeyEvent.CREATOR.createFromParcel(data);
                    }
                    onKeyDown(keyDownCode, eventKeyDown);
                    return true;

                case TRANSACTION_onKeyUp:
                    data.enforceInterface(DESCRIPTOR);
                    // All cases share one switch scope, so each declares its own locals under a
                    // distinct name.
                    KeyEvent eventKeyUp=null;
                    int keyUpCode = data.readInt();
                    if(data.readInt()!=0){
                        eventKeyUp = KeyEvent.CREATOR.createFromParcel(data);
                    }
                    onKeyUp(keyUpCode, eventKeyUp);
                    return true;
                case TRANSACTION_onTouchEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // Motion events carry no code int, so the presence flag comes straight after
                    // the token.
                    MotionEvent eventTouchEvent=null;
                    if(data.readInt()!=0){
                        eventTouchEvent = MotionEvent.CREATOR.createFromParcel(data);
                    }
                    onTouchEvent(eventTouchEvent);
                    return true;
                case TRANSACTION_onKeyMultiple:
                    data.enforceInterface(DESCRIPTOR);
                    KeyEvent eventKeyMultiple=null;
                    int keyMultipleCode= data.readInt();
                    // repeatCount sits between the key code and the presence flag, mirroring
                    // Proxy.onKeyMultiple.
                    int repeatCount=data.readInt();
                    if(data.readInt()!=0){
                        eventKeyMultiple = KeyEvent.CREATOR.createFromParcel(data);
                    }
                    onKeyMultiple(keyMultipleCode,repeatCount,eventKeyMultiple);
                    return true;
                case TRANSACTION_onKeyLongPress:
                    data.enforceInterface(DESCRIPTOR);
                    KeyEvent eventKeyLongPress=null;
                   int keyLongPressCode=data.readInt();
                    if(data.readInt()!=0){
                        eventKeyLongPress = KeyEvent.CREATOR.createFromParcel(data);
                    }
                    onKeyLongPress(keyLongPressCode,eventKeyLongPress);
                    return true;
                case TRANSACTION_onGenericMotionEvent:
                    data.enforceInterface(DESCRIPTOR);
                    MotionEvent eventGenericMotionEvent=null;
                    if(data.readInt()!=0){
                        eventGenericMotionEvent = MotionEvent.CREATOR.createFromParcel(data);
                    }
                    onGenericMotionEvent(eventGenericMotionEvent);
                    return true;
                case TRANSACTION_onSurfaceCreated:
                    data.enforceInterface(DESCRIPTOR);
                    // Surface cases read the same flag-then-object layout as the input cases but
                    // finish with writeNoException, because the Proxy sends these calls two-way.
                    Surface surfaceCreated=null;
                    if(data.readInt()!=0){
                        surfaceCreated = Surface.CREATOR.createFromParcel(data);
                    }
                    onSurfaceCreated(surfaceCreated);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSurfaceChanged:
                    data.enforceInterface(DESCRIPTOR);
                    Surface surfaceChanged=null;
                    if(data.readInt()!=0){
                        surfaceChanged = Surface.CREATOR.createFromParcel(data);
                    }
                    onSurfaceChanged(surfaceChanged);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSurfaceDestroyed:
                    data.enforceInterface(DESCRIPTOR);
                    Surface surfaceDestroyed=null;
                    if(data.readInt()!=0){
                        surfaceDestroyed = Surface.CREATOR.createFromParcel(data);
                    }
                    onSurfaceDestroyed(surfaceDestroyed);
                    reply.writeNoException();
                    return true;
                // Unknown codes go to Binder.onTransact, which handles the remaining system codes
                // and returns false for anything else.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side: each method fills a fresh data Parcel and hands it to the remote binder,
         * and the two-way methods also obtain a reply Parcel and read the receiver's outcome from
         * it.
         */
        public static class Proxy implements GameProxy
        {

            /**
             * Every call is sent to this binder, and asBinder returns it.
             */
            public IBinder remote;

            public Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            /**
             * Returns the wrapped binder, so passing this Proxy on through a Parcel hands over the
             * original remote object rather than a wrapper.
             */
            public IBinder asBinder()
            {
                return remote;
            }


            /**
             * Follows the two-way pattern shared by every blocking method here: write the token
             * and arguments, transact with flags 0, then readException.
             */
            public void addResource(String resPath) throws RemoteException
            {
                // Parcels come from a pool and must go back with recycle; the finally block does
                // that even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(resPath);
                    // With flags 0, transact blocks until the remote onTransact finishes and has
                    // filled reply.
                    remote.transact(TRANSACTION_addResource, data, reply, 0);
                    // Rethrows an exception the receiver wrote into reply; when the receiver wrote
                    // writeNoException it returns normally.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void startGame(Map map) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeMap throws if a value has a type a Parcel cannot write, and it does so
                    // before anything is sent.
                    data.writeMap(map);
                    remote.transact(TRANSACTION_startGame, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }


            /**
             * Uses the same two-way pattern as addResource, with a single int argument.
             */
            @Override
            public void exit(int launcherId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(launcherId);
                    remote.transact(TRANSACTION_exit, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sent one-way: only a data Parcel is obtained, and transact gets a null reply and
             * FLAG_ONEWAY, so the call returns once the data is handed off.
             */
            @Override
            public void sendMessage(String action, Map extra, int tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    data.writeMap(extra);
                    data.writeInt(tag);
                    remote.transact(TRANSACTION_sendMessage,data,null,IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            /**
             * Sends no arguments but is still two-way, so the caller blocks until onResume has run
             * on the receiver.
             */
            @Override
            public void onResume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onResume,data,reply,0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPause() throws RemoteException {
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onPause,data,reply,0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes the boolean as 1 or 0; the stub treats any non-zero value as true.
                    data.writeInt(hasFocus ? 1 : 0);
                    remote.transact(TRANSACTION_onWindowFocusChanged,data,reply,0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDestroy(int launcherId) throws RemoteException {
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(launcherId);
                    remote.transact(TRANSACTION_onDestroy,data,reply,0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the map, launcherId and callback binder in that order, matching the stub's
             * reads.
             */
            @Override
            public void startRuntime(Map<String, Object> param, int launcherId, GameCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(param);
                    data.writeInt(launcherId);
                    // A null callback is written as a null binder, so asBinder is never called on
                    // null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_startRuntime, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * One-way; context, header and body are written in the order the stub reads them back.
             */
            @Override
            public void onRpcBroadcast(String context, byte[] header, byte[] body) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(context);
                    data.writeByteArray(header);
                    data.writeByteArray(body);
                    remote.transact(TRANSACTION_onRpcBroadcast, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }


            /**
             * The WebSocket, HTTP and download callbacks all follow one one-way pattern: the
             * token, then the payload, the reference int last, FLAG_ONEWAY, and no reply.
             */
            @Override
            public void onWebSocketOpen(String protocol,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(protocol);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onWebSocketOpen, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onWebSocketText(String msg,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onWebSocketText, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            /**
             * The payload is a byte array rather than a string; otherwise the layout matches
             * onWebSocketText.
             */
            @Override
            public void onWebSocketBinary(byte[] msg,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray records the array's length ahead of its bytes, so
                    // createByteArray on the stub side can rebuild it.
                    data.writeByteArray(msg);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onWebSocketBinary, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onWebSocketFailure(String msg,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onWebSocketFailure, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onWebSocketClose(String msg,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onWebSocketClose, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
            //http
            @Override
            public void onHttpResponse(int code, String header, byte[] body, int reference) throws RemoteException {
                // Writes code, header, body, reference; changing this order needs the same change
                // in the stub's onHttpResponse case.
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(header);
                    data.writeByteArray(body);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onHttpResponse, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onHttpFailure(String msg, int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onHttpFailure, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDownloadSuccess(String path,boolean fromCache, int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    // fromCache goes on the wire as 1 or 0, between the path and the reference.
                    data.writeInt(fromCache?1:0);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onDownloadSuccess, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }

            }

            @Override
            public void onDownloadFailure(String msg,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onDownloadFailure, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDownloadProgress(int progress,long total,int reference) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The field order here must match the stub's reads: int, long, int. For
                    // example, progress 40, total 1048576L and reference 3 are read back in that
                    // same order.
                    data.writeInt(progress);
                    data.writeLong(total);
                    data.writeInt(reference);
                    remote.transact(TRANSACTION_onDownloadProgress, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            /**
             * A parcelable argument is preceded by a presence int: either 1 followed by the
             * event's own writeToParcel output, or 0 alone for null, so writeToParcel is never
             * called on null.
             */
            @Override
            public void onKeyDown(int code, KeyEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    if (event != null) {
                        data.writeInt(1);
                        // Flags 0 means the event is written with no special write options.
                        event.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Input events are sent one-way, so the caller is not held up while the
                    // receiver handles them.
                    remote.transact(TRANSACTION_onKeyDown, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
             public void onKeyUp(int code, KeyEvent event) throws RemoteException {
             // Same layout as onKeyDown: the code, the presence flag, then the optional event.
             Parcel data = Parcel.obtain();
             try {
                 data.writeInterfaceToken(DESCRIPTOR);
                 data.writeInt(code);
                 if (event != null) {
                     data.writeInt(1);
                     event.writeToParcel(data,0);
                 }
                 else {
                     data.writeInt(0);
                 }
                 remote.transact(TRANSACTION_onKeyUp, data, null, IBinder.FLAG_ONEWAY);
             } finally {
                 data.recycle();
            }
            }

            @Override
            public void onTouchEvent(MotionEvent event) throws RemoteException {
                // There is no key code here, so the presence flag follows the token directly.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onTouchEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) throws RemoteException {
                // keyCode and repeatCount are written before the presence flag, in the order the
                // stub reads them.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyCode);
                    data.writeInt(repeatCount);
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onKeyMultiple, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onKeyLongPress(int keyCode, KeyEvent event) throws RemoteException {
                // Writes the key code, then the presence flag and the optional event, as onKeyDown
                // does.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(keyCode);
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onKeyLongPress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onGenericMotionEvent(MotionEvent motionEvent) throws RemoteException {
                // Same layout as onTouchEvent: the token, the presence flag, then the optional
                // motion event.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (motionEvent != null) {
                        data.writeInt(1);
                        motionEvent.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onGenericMotionEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * Unlike the input callbacks, surface notifications are two-way: the caller blocks
             * until the receiver returns and sees any exception it reports.
             */
            @Override
            public void onSurfaceCreated(Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (surface != null) {
                        data.writeInt(1);
                        // surface.writeToParcel writes the surface so that the other process can
                        // rebuild it with Surface.CREATOR.
                        surface.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onSurfaceCreated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSurfaceChanged(Surface surface) throws RemoteException {
                // Same two-way, flag-then-surface layout as onSurfaceCreated, under its own
                // transaction code.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onSurfaceChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSurfaceDestroyed(Surface surface) throws RemoteException {
                // Same two-way layout again; the caller returns only after the receiver has
                // handled the destroyed surface.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data,0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onSurfaceDestroyed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
