/*
 * Finds a gateway to talk to. With auto-discovery on, it opens a socket to the multicast host,
 * sends a search request and waits. Otherwise it takes the configured unicast host and goes
 * straight to DescriptionState. A search response sets the gateway host and port, either from the
 * UDP sender (when NAT mode is enabled in UISupport) or from fixed slices of the response text.
 * The socket is then closed and DescriptionState begins. On timeout it makes the same single
 * remote-endpoint retry as DescriptionState, guarded by the connection's NAT flag, before giving
 * up to DisconnectedState.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.connection.ICompletion;
import com.pelvotec.easyknx.connections.connection.ICompletionResult;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.Convert;
import com.pelvotec.easyknx.connections.support.IpUtils;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.Logger;

class SearchState implements ConnectionState {
    private static final String TAG = SearchState.class.getSimpleName();

    @Override
    public void stateStartTask() {
        Logger.getInstance().logToFile(TAG, "stateStartTask");
        Connection.getInstance().notifyStateChange(stateCurrentName());
        // Clearing the flag starts each search cycle outside NAT mode, which re-enables the one
        // remote retry in the timeout handler.
        Connection.getInstance().setKNXNetIPPackagesInNATMode(false);
        // The port is reset to the default for both the multicast and the unicast path. A port
        // learned from an earlier response or a remote retry does not carry over.
        Connection.getInstance().setGatewayPortEndpoint(KnxValues.GATEWAY_PORT);
        //Here check if AutoDiscovery is Enabled
        if (UISupport.getInstance().autoDiscoveryMode()) {
            String gatewayHost = Connection.getInstance().getGatewayMulticastHost();
            Connection.getInstance().setGatewayHostEndpoint(gatewayHost);
            ICompletionResult completionBlock = success -> {
                if (success) {
                    //Send KNXNetIP Search Request
                    Logger.getInstance().logToFile(TAG, "stateStartTask", "SEARCH_REQUEST send");
                    String packet = KnxUtils.getInstance().getSearchStatePacket();
                    Connection.getInstance().sendData(packet, true);
                }
                // The timer runs even if openSocket failed, so a failed open is handled by the
                // timeout branches below.
                Connection.getInstance().startResponseTimer(Connection.getInstance().getScanningTime());
            };
            Connection.getInstance().openSocket(completionBlock);
        } else {
            //Force Description Request
            String gatewayHost = Connection.getInstance().getGatewayUnicastHost();
            Connection.getInstance().setGatewayHostEndpoint(gatewayHost);
            Connection.getInstance().setCurrentState(new DescriptionState());
            // Without auto-discovery no search packet is sent; DescriptionState opens its own
            // socket to the unicast host.
            Connection.getInstance().stateStartTask();
        }
    }

    @Override
    public void stateProcessPacket(String packet) {
        Logger.getInstance().logToFile(TAG, "stateProcessPacket");
        String codePacket = packet.substring(0, 8);
        if (KnxUtils.getInstance().isSearchResponsePacket(codePacket)) {
            Logger.getInstance().logToFile(TAG, "stateProcessPacket", "SEARCH_RESPONSE arrived");
            Connection.getInstance().destroyResponseTimer();
            // This UISupport setting chooses where the endpoint comes from. It is separate from
            // the connection's NAT flag, which this method leaves unchanged.
            if (UISupport.getInstance().isEnableNATMode()) {
                //Get from the Response Packet
                String host = Connection.getInstance().getHostFromUDPPacket();
                int port = Connection.getInstance().getPortFromUDPPacket();
                Connection.getInstance().setGatewayHostEndpoint(host);
                Connection.getInstance().setGatewayPortEndpoint(port);
            } else {
                //Get from KNXNetIP packet
                String hostIP = packet.substring(16, 24);
                String host = IpUtils.getInstance().hexIpToDecimalPointIp(hostIP);
                String portString = packet.substring(24, 28);
                int port = Convert.getInstance().hexStringToInt(portString);
                Connection.getInstance().setGatewayHostEndpoint(host);
                Connection.getInstance().setGatewayPortEndpoint(port);
            }
            //End socket of the multicast and start a new unicast connection
            ICompletion completionBlock = () -> {
                Connection.getInstance().setCurrentState(new DescriptionState());
                Connection.getInstance().stateStartTask();
            };
            // The multicast socket has to be closed before DescriptionState opens a unicast socket
            // to the endpoint set above.
            Connection.getInstance().closeSocket(completionBlock);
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
        Connection.getInstance().setCurrentState(new DisconnectedState());
        Connection.getInstance().stateConnect();
    }

    @Override
    public void stateTimeOutResponseTimer() {
        Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer ⏰");
        // The flag is true here only after a remote retry has been made, because stateStartTask
        // clears it. The search then ends instead of retrying the remote endpoint again.
        if (Connection.getInstance().isKNXNetIPPackagesInNATMode()) {
            Connection.getInstance().setCurrentState(new DisconnectedState());
            Connection.getInstance().stateConnect();
        } else if (UISupport.getInstance().isRemoteConnection()) {
            //switch to remote connection
            String remoteURL = UISupport.getInstance().getRemoteURL();
            int remotePort = UISupport.getInstance().getRemotePort();
            Connection.getInstance().setGatewayHostEndpoint(remoteURL);
            Connection.getInstance().setGatewayPortEndpoint(remotePort);
            // After this, DescriptionState sees the flag set. If the remote endpoint times out
            // too, it gives up rather than retrying.
            Connection.getInstance().setKNXNetIPPackagesInNATMode(true);
            ICompletion completionBlock = () -> {
                Connection.getInstance().setCurrentState(new DescriptionState());
                Connection.getInstance().stateStartTask();
            };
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
        return KnxValues.SEARCH_STATE;
    }
}
