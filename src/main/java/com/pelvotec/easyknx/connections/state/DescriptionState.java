/*
 * Asks the gateway for its description over a freshly opened socket, then moves to ConnectState
 * once the matching response arrives. If no response comes in time, it either gives up to
 * DisconnectedState or makes one retry against the remote endpoint configured in UISupport,
 * marking the connection as NAT mode. The NAT flag set on that retry is what makes a second
 * timeout give up instead of looping. All progress goes through the Connection singleton, and each
 * transition installs a new state instance.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.connections.config.Constants;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.connection.ICompletion;
import com.pelvotec.easyknx.connections.connection.ICompletionResult;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.Logger;

class DescriptionState implements ConnectionState {
    private static final String TAG = DescriptionState.class.getSimpleName();

    @Override
    public void stateStartTask() {
        Logger.getInstance().logToFile(TAG, "stateStartTask");
        Connection.getInstance().notifyStateChange(stateCurrentName());
        // Runs after openSocket reports its outcome. The request is sent only on success.
        ICompletionResult completionBlock = success -> {
            if (success) {
                //Send DESCRIPTION_REQUEST
                Logger.getInstance().logToFile(TAG, "stateStartTask", "DESCRIPTION_REQUEST send");
                String packet = KnxUtils.getInstance().getDescriptionStatePacket();
                Connection.getInstance().sendData(packet, true);
            }
            // The response timer is started whether or not the socket opened, so a failed open
            // ends in the same timeout handling as an unanswered request.
            Connection.getInstance().startResponseTimer(Connection.getInstance().getScanningTime());
        };
        Connection.getInstance().openSocket(completionBlock);
    }

    @Override
    public void stateProcessPacket(String packet) {
        Logger.getInstance().logToFile(TAG, "stateProcessPacket");
        String codePacket = packet.substring(0, 8);
        if (KnxUtils.getInstance().isDescriptionResponsePacket(codePacket)) {
            Logger.getInstance().logToFile(TAG, "stateProcessPacket", "DESCRIPTION_RESPONSE arrived");
            Connection.getInstance().destroyResponseTimer();
            // ConnectState starts with a fresh retry count set here, before it is installed.
            Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
            Connection.getInstance().setCurrentState(new ConnectState());
            Connection.getInstance().stateStartTask();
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
        Logger.getInstance().logToFile(TAG, "stateDisconnect");
        Connection.getInstance().destroyResponseTimer();
        // From DisconnectedState, stateConnect closes the socket and may start a new search, so a
        // disconnect here can lead to an immediate reconnect attempt.
        Connection.getInstance().setCurrentState(new DisconnectedState());
        Connection.getInstance().stateConnect();
    }

    @Override
    public void stateTimeOutResponseTimer() {
        Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer ⏰");
        // If the NAT flag is already set, the remote endpoint (or a NAT-mode search result) has
        // already had its chance, so the attempt ends here.
        if (Connection.getInstance().isKNXNetIPPackagesInNATMode()) {
            Connection.getInstance().setCurrentState(new DisconnectedState());
            Connection.getInstance().stateConnect();
        } else if (UISupport.getInstance().isRemoteConnection()) {
            //switch to remote connection
            String remoteURL = UISupport.getInstance().getRemoteURL();
            int remotePort = UISupport.getInstance().getRemotePort();
            Connection.getInstance().setGatewayHostEndpoint(remoteURL);
            Connection.getInstance().setGatewayPortEndpoint(remotePort);
            // Setting the flag before the retry means that if the remote endpoint also times out,
            // the first branch stops the cycle. SearchState clears the flag on its next start.
            Connection.getInstance().setKNXNetIPPackagesInNATMode(true);
            ICompletion completionBlock = () -> {
                Connection.getInstance().setCurrentState(new DescriptionState());
                Connection.getInstance().stateStartTask();
            };
            // The old socket is closed before DescriptionState starts again, because that state
            // opens a new socket against the endpoint set above.
            Connection.getInstance().closeSocket(completionBlock);
        } else {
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
        return KnxValues.DESCRIPTION_STATE;
    }
}
