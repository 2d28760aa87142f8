/*
 * Remote step of a telemetry send: given the connected ClientTelemetryServiceClient and a
 * TaskCompleter, it logs the stored record through the service proxy and completes the task with
 * null.
 */
package telemetry;

import gmscalls.RemoteOperation;

import gmsclient.TelemetryRecord;

import gmstasks.TaskCompleter;

public final class TelemetryRequestCallback implements RemoteOperation {

    public final TelemetryRecord telemetryRecord;

    public TelemetryRequestCallback(TelemetryRecord telemetryRecord) {
        this.telemetryRecord = telemetryRecord;
    }

    @Override
    public final void accept(Object service, Object taskCompletionSource) {
        ClientTelemetryServiceClient serviceClient = (ClientTelemetryServiceClient) service;
        TaskCompleter taskSource = (TaskCompleter) taskCompletionSource;
        // Reading the field makes sure the client class is initialized
        int
         defaultFlags = ClientTelemetryClient.defaultFlags;
        ((TelemetryServiceProxy) serviceClient.getService()).logTelemetryData(telemetryRecord);
        // This is reached only after logTelemetryData returns; if that call throws, the task is
        // not completed here.
        taskSource.setResult(null);
    }
}
