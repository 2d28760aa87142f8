/*
 * Client-side API for sending telemetry records. sendTelemetry wraps a record in a
 * TelemetryRequestCallback, builds a task call that declares ServiceFeatures.callFeatures, and
 * returns the task handle from the inherited execute. The static descriptor names the API and
 * binds the client builder and key.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import gmsapi.ApiDescriptor;
import gmsapi.ServiceApi;

import gmsclient.TelemetryLogger;
import gmsclient.TelemetryOptions;
import gmsclient.TelemetryRecord;

import gmsfeatures.ServiceFeatures;

import gmstasks.TaskHandle;

public final class ClientTelemetryClient extends ServiceApi implements TelemetryLogger {
    public static final int defaultFlags;

    private static final ApiDescriptor.Key clientKey;
    private static final ApiDescriptor.ClientBuilder clientBuilder;
    private static final ApiDescriptor api;

    static {
        // defaultFlags is assigned here rather than by a constant initializer, so reading it from
        // another class, as TelemetryRequestCallback does, runs this static block.
        defaultFlags = 0;
        clientKey = new ApiDescriptor.Key();
        clientBuilder = new TelemetryClientBuilder();
        api = new ApiDescriptor("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public ClientTelemetryClient(Context ctx, TelemetryOptions settings) {
        super(ctx, api, settings, ServiceApi.Config.DEFAULT);
    }

    @Override
    public final TaskHandle sendTelemetry(TelemetryRecord telemetryRecord) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(ServiceFeatures.callFeatures);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRequestCallback(telemetryRecord));
        return execute(builder.build());
    }
}
