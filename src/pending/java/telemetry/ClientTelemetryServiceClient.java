/*
 * Binds to the remote telemetry service. It supplies the start action and interface descriptor
 * used to reach the service, packs the TelemetryOptions into the request extras, and turns the
 * returned IBinder into the TelemetryServiceProxy that TelemetryRequestCallback calls
 * logTelemetryData on.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import gmscalls.ConnectionCallbackHandler;
import gmscalls.ConnectionFailureListener;

import gmsclient.ClientConfig;
import gmsclient.ServiceClient;
import gmsclient.TelemetryOptions;

import gmscore.Feature;

import gmsfeatures.ServiceFeatures;

public final class ClientTelemetryServiceClient extends ServiceClient {
    private final TelemetryOptions telemetryOptions;

    public ClientTelemetryServiceClient(Context context, Looper looper,
                                        ClientConfig settings, TelemetryOptions options,
                                        ConnectionCallbackHandler connectionCallbacks,
                                        ConnectionFailureListener connectionFailedListener) {
        super(context, looper, 270, settings, connectionCallbacks, connectionFailedListener);
        telemetryOptions = options;
    }

    @Override
    protected final Bundle getServiceRequestExtras() {
        // The options are converted with toBundle each time extras are requested; the constructor
        // stores them without a null check, so a null options object fails here.
        return telemetryOptions.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        // This must equal the descriptor passed to queryLocalInterface in createServiceInterface;
        // the string appears in both places, so change them together.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        TelemetryServiceProxy clientObject;
        // A null binder yields null. A local interface that is already a TelemetryServiceProxy is
        // reused, and any other result, including null, is wrapped in a new TelemetryServiceProxy
        // over the binder.
        if (binder == null) {
            clientObject = null;
        } else {
            IInterface service = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (service instanceof TelemetryServiceProxy) {
                clientObject = (TelemetryServiceProxy) service;
            } else {
                clientObject = new TelemetryServiceProxy(binder);
            }
        }

        return clientObject;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return ServiceFeatures.apiFeatures;
    }
}
