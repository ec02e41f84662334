/*
 * Resting state of the connection cycle: stateConnect clears the channel, sequence and
 * last-connection date, closes the socket, and then either starts a new search or stays put. It
 * restarts only while auto-connection is on, the app is in the foreground and offline mode is off.
 * Otherwise it tears down the pending feedback runnables and the no-channels and error-message
 * timers. Other states reach it by installing it and calling Connection's stateConnect, and
 * stateDisconnect here loops back to the same reset.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.config.EasyKnxApplication;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.connection.ICompletion;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.IpUtils;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.Logger;

public class DisconnectedState implements ConnectionState {
    private static final String TAG = DisconnectedState.class.getSimpleName();

    /**
     * Only logs the end of the connection; this is what the stateStartTask call in the else branch
     * below reaches while this state is current.
     */
    @Override
    public void stateStartTask() {Logger.getInstance().logToFile(TAG, "stateStartTask", "Connection end ❌");}

    @Override
    public void stateProcessPacket(String packet) {Logger.getInstance().logToFile(TAG, "stateProcessPacket");}

    @Override
    public void stateSendData(KnxData knxData, boolean isStatus) {Logger.getInstance().logToFile(TAG, "stateSendData");}

    @Override
    public void stateConnect() {
        Logger.getInstance().logToFile(TAG, "stateConnect");
        Connection.getInstance().notifyStateChange(stateCurrentName());
        Connection.getInstance().resetChannel();
        Connection.getInstance().resetSequence();
        Connection.getInstance().resetDateLastConnection();
        // Runs after closeSocket finishes, so the new search never shares a socket with the one
        // just closed.
        ICompletion completionBlock = () -> {
            if (Connection.getInstance().autoConnectionIsActivated() && Connection.getInstance().foregroundIsActive() &&
                    !DataBaseHelper.getInstance().isOffLineModeEnabled(EasyKnxApplication.getAppContext())) {
                // The error-message timer is started only if it is not already running, so
                // repeated reconnect cycles do not restart its countdown.
                if (!Connection.getInstance().isShowErrorMessageTimerValid()) {
                    Logger.getInstance().logToFile(TAG, "stateConnect", "Start connection");
                    Connection.getInstance().startShowErrorMessageTimer();
                }
                IpUtils.getInstance().getMyIpsAddresses();
                // SearchState resets the NAT flag and gateway port on start, so every reconnect
                // begins from the local search path.
                Connection.getInstance().setCurrentState(new SearchState());
                Connection.getInstance().stateStartTask();
            } else {
                Connection.getInstance().removeAllForcedFeedbackRunnable();
                Connection.getInstance().destroyNoChannelsTimer();
                Connection.getInstance().destroyShowErrorMessageTimer();
                Connection.getInstance().stateStartTask();
                // The offline setting is read again here only to log why no reconnect was made.
                if (DataBaseHelper.getInstance().isOffLineModeEnabled(EasyKnxApplication.getAppContext())){
                    Logger.getInstance().logToFile(TAG, "stateConnect", "Offline Mode Enabled 📵");
                }
            }
        };
        Connection.getInstance().closeSocket(completionBlock);
    }

    @Override
    public void stateDisconnect() {
        Logger.getInstance().logToFile(TAG, "stateDisconnect");
        // A disconnect in this state is handled as a fresh stateConnect, so it repeats the reset
        // and may reconnect.
        Connection.getInstance().stateConnect();

    }

    @Override
    public void stateTimeOutResponseTimer() {Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer");}

    @Override
    public void stateTimeOutAliveTimer() {Logger.getInstance().logToFile(TAG, "stateTimeOutAliveTimer");}

    @Override
    public String logSymbol() {
        return "🔴";
    }

    @Override
    public String stateCurrentName() {
        return KnxValues.DISCONNECTED_STATE;
    }
}
