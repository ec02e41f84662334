/*
 * Closes the tunnel channel: it sends a disconnect request for the current channel and waits for
 * the matching response. Either that response or running out of retries ends in DisconnectedState,
 * followed by its stateConnect. The retry count is not set here; it is taken from what the
 * previous state left in Connection, as ConnectionStateState does before switching here.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.helpers.Logger;

class DisconnectState implements ConnectionState {
    private static final String TAG = DisconnectState.class.getSimpleName();

    @Override
    public void stateStartTask() {
        Logger.getInstance().logToFile(TAG, "stateStartTask");
        Connection.getInstance().notifyStateChange(stateCurrentName());
        //Send DISCONNECT_REQUEST
        Logger.getInstance().logToFile(TAG, "stateStartTask", "DISCONNECT_REQUEST send");
        String packet = KnxUtils.getInstance().getDisconnectStatePacket(Connection.getInstance().getChannel());
        // The request is sent on the current socket without opening a new one, with sendData's
        // flag false.
        Connection.getInstance().sendData(packet, false);
        Connection.getInstance().startResponseTimer(Connection.getInstance().getScanningTime());
    }

    @Override
    public void stateProcessPacket(String packet) {
        Logger.getInstance().logToFile(TAG, "stateProcessPacket");
        String codePacket = packet.substring(0, 8);
        if (KnxUtils.getInstance().isDisconnectResponsePacket(codePacket)) {
            Logger.getInstance().logToFile(TAG, "stateProcessPacket", "DISCONNECT_RESPONSE arrived");
            // The channel is logged before DisconnectedState resets it in stateConnect.
            Logger.getInstance().logToFile(TAG, "stateProcessPacket", "Connection closed on the channel:", Connection.getInstance().getChannel(), "🅾️");
            Connection.getInstance().destroyResponseTimer();
            Connection.getInstance().setCurrentState(new DisconnectedState());
            // Control passes through stateConnect rather than stateStartTask, so the socket is
            // closed and a reconnect may start.
            Connection.getInstance().stateConnect();
        } else
            Logger.getInstance().errorPrint(TAG, "stateProcessPacket", "Another package arrived");
    }

    @Override
    public void stateSendData(KnxData knxData, boolean isStatus) {
        Logger.getInstance().logToFile(TAG, "stateSendData");
    }

    @Override
    public void stateConnect() {
        Logger.getInstance().logToFile(TAG, "stateConnect");
    }

    @Override
    public void stateDisconnect() {
        // A disconnect request while already disconnecting is ignored, so no second disconnect
        // request is sent.
        Logger.getInstance().logToFile(TAG, "stateDisconnect");
    }

    @Override
    public void stateTimeOutResponseTimer() {
        Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer ⏰");
        // A count of 3 on entry allows two resends. The third timeout brings the count to 0, and
        // the state moves on without an answer.
        Connection.getInstance().decrementRepeats();
        if (Connection.getInstance().getRepeats() > 0)
            stateStartTask();
        else {
            Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer", "Repeats expired");
            Connection.getInstance().setCurrentState(new DisconnectedState());
            Connection.getInstance().stateConnect();
        }
    }

    @Override
    public void stateTimeOutAliveTimer() {
        Logger.getInstance().logToFile(TAG, "stateTimeOutAliveTimer");
    }

    @Override
    public String logSymbol() {
        return "🟠";
    }

    @Override
    public String stateCurrentName() {
        return KnxValues.DISCONNECT_STATE;
    }
}
