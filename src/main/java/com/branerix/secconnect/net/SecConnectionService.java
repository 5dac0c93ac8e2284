/*
 * An Android service whose static helpers reach the shared registry: getLsconnect fetches or
 * creates the connect for an endpoint's host and port, and removeConnect drops it. Binding yields
 * an empty binder.
 */
package com.branerix.secconnect.net;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.CommandExecutor;

/**
 * Its constructor builds the registry and command executor, and a JVM shutdown hook, added by the
 * first instance only, tears both down.
 */
public class SecConnectionService extends Service {

    /**
     * Static and read only under the class lock, so only one shutdown hook is registered no matter
     * how many instances are built.
     */
    private static boolean shutdownHookAdded = false;

    public static Lsconnect getLsconnect(String endpoint) {
        return LsconnectRegistry.getInstance().getHttpConnect(endpoint);
    }

    public static void removeConnect(String endpoint) {
        LsconnectRegistry.getInstance().removeHttpConnect(endpoint);
    }

    public SecConnectionService() {
        super();
        CommandExecutor.getInstance().init();
        LsconnectRegistry.getInstance();
        synchronized (SecConnectionService.class) {
            if (!shutdownHookAdded) {
                shutdownHookAdded = true;
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override public void run() {
                        // At JVM exit, the registry is torn down first, then the command executor.
                        LsconnectRegistry.getInstance().shutdownInternal();
                        CommandExecutor.getInstance().shutdown();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate() {
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return new SecConnectionClient();
    }

    /**
     * Tracks only the bound state, which the connect and disconnect callbacks set and clear.
     */
    public static class DefaultServiceConnection implements ServiceConnection {
        private boolean isBound = false;

        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            this.isBound = true;
            ClientAuthenticator authenticator = ClientAuthenticator.getInstance();
            if (authenticator.isNativeClient()) {}
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            this.isBound = false;
        }
        public boolean isBound() {
            return this.isBound;
        }
    }

    public static class SecConnectionClient extends Binder {}
}
