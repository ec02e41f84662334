/*
 * Checks that an open channel is still answered: it sends a connection-state request for the
 * current channel, starts the response timer and waits. A matching response resets the retry
 * counter and moves the shared Connection to ConnectedState. Each timeout spends one retry and
 * resends; when retries run out, or a disconnect is asked for, it moves to DisconnectState with a
 * fresh retry count. All state lives in the Connection singleton and this class keeps none, so a
 * new instance is made on each transition.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.connections.config.Constants;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.helpers.Logger;

class ConnectionStateState implements ConnectionState {
    private static final String TAG = ConnectionStateState.class.getSimpleName();

    @Override
    public void stateStartTask() {
        Logger.getInstance().logToFile(TAG, "stateStartTask");
        Connection.getInstance().notifyStateChange(stateCurrentName());
        //Send CONNECTIONSTATE_REQUEST
        Logger.getInstance().logToFile(TAG, "stateStartTask", "CONNECTIONSTATE_REQUEST send");
        // Unlike SearchState and DescriptionState, no openSocket call comes before this send, and
        // sendData's flag is false here.
        String packet = KnxUtils.getInstance().getConnectionStatePacket(Connection.getInstance().getChannel());
        Connection.getInstance().sendData(packet, false);
        Connection.getInstance().startResponseTimer(Connection.getInstance().getScanningTime());
    }

    @Override
    public void stateProcessPacket(String packet) {
        Logger.getInstance().logToFile(TAG, "stateProcessPacket");
        // Only the first eight characters are compared to tell the response type. A packet shorter
        // than eight characters makes substring throw StringIndexOutOfBoundsException.
        String codePacket = packet.substring(0, 8);
        if (KnxUtils.getInstance().isConnectionResponsePacket(codePacket)) {
            Logger.getInstance().logToFile(TAG, "stateProcessPacket", "CONNECTIONSTATE_RESPONSE arrived");
            // The timer is stopped first so that an answered request is not also treated as a
            // timeout.
            Connection.getInstance().destroyResponseTimer();
            Connection.getInstance().setRepeats(Constants.ONE_REPEAT);
            Connection.getInstance().setCurrentState(new ConnectedState());
            Connection.getInstance().stateStartTask();
        } else
            Logger.getInstance().errorPrint(TAG, "stateProcessPacket", "Another package arrived");
    }

    @Override
    public void stateSendData(KnxData knxData, boolean isStatus) {
        Logger.getInstance().logToFile(TAG, "stateSendData");
    }

    @Override
    public void stateConnect() {Logger.getInstance().logToFile(TAG, "stateConnect");}

    @Override
    public void stateDisconnect() {
        Logger.getInstance().logToFile(TAG, "stateDisconnect");
        Connection.getInstance().destroyResponseTimer();
        // DisconnectState spends the count set here on its own retries of the disconnect request.
        Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
        Connection.getInstance().setCurrentState(new DisconnectState());
        Connection.getInstance().stateStartTask();
    }

    @Override
    public void stateTimeOutResponseTimer() {
        Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer ⏰");
        // The counter is decremented before the check. A counter of 3 at the first timeout gives
        // two resends (3→2, 2→1), and the timeout that takes it to 0 gives up.
        Connection.getInstance().decrementRepeats();
        if (Connection.getInstance().getRepeats() > 0)
            stateStartTask();
        else {
            Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer", "Repeats expired");
            Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
            Connection.getInstance().setCurrentState(new DisconnectState());
            Connection.getInstance().stateStartTask();
        }
    }

    @Override
    public void stateTimeOutAliveTimer() {
        Logger.getInstance().logToFile(TAG, "stateTimeOutAliveTimer");
    }

    @Override
    public String logSymbol() {
        return "🟢";
    }

    @Override
    public String stateCurrentName() {
        return KnxValues.CONNECTION_STATE_STATE;
    }
}
