package net.evvivo.android.IAB.util;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store's in-app billing service (API version 3) as IabHelper calls it. Only a binder
 * living in this process is served: asInterface returns null for any other, which IabHelper
 * reports as billing unavailable.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Base of a service implementation; the service returns it from onBind.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * asInterface matches on this exact string.
         */
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface, called in this process, hand
            // back this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            // The instanceof check also turns down a local object registered under the same
            // descriptor with another interface.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
