/*
 * Drives the step that opens a tunnel: stateStartTask announces the state, sends a connect request
 * built by KnxUtils and arms Connection's response timer with the scanning time. A connect
 * response either reports no channels, which starts the no-channels timer, or gives a channel. In
 * that second case the repeat count is reset, the connection date is stored and
 * ConnectionStateState takes over. Each response timeout spends one of the repeats held by
 * Connection and resends while any remain. An explicit disconnect and exhausted repeats branch the
 * same way on the stored channel: with none the state becomes DisconnectedState and stateConnect
 * runs; otherwise DisconnectState starts with THREE_REPEATS.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.connections.config.Constants;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.helpers.Logger;

//*******************************************************************
// Estado de conexão: envia CONNECT_REQUEST e espera CONNECT_RESPONSE.
//*******************************************************************
class ConnectState implements ConnectionState {

    //*******************************************************************
    // Tag do logo.
    //*******************************************************************
    private static final String TAG = "ConnectState" ;

    //*******************************************************************
    //
    // Nome do estado.
    //
    //*******************************************************************
    @Override
    public String stateCurrentName() {
        // The same constant is passed to notifyStateChange in stateStartTask, so the debug name
        // and the announced state agree.
        return KnxValues.CONNECT_STATE;
    }

    //*******************************************************************
    //
    //*******************************************************************
    @Override
    public void stateStartTask() {

        //
        Logger.getInstance().logToFile(TAG, "stateStartTask") ;

        //
        // Mudar notificação ao exterior de estado atual.
        //
        Connection.getInstance().notifyStateChange(KnxValues.CONNECT_STATE);

        //
        // Enviar um ConnectionRequest.
        //
        Logger.getInstance().logToFile(TAG, "stateStartTask", "CONNECT_REQUEST send") ;
        // The packet is sent with the status flag false. The response timer armed next is what
        // leads to stateTimeOutResponseTimer if no connect response arrives in time.
        String packet = KnxUtils.getInstance().getConnectStatePacket() ;
        Connection.getInstance().sendData(packet,false);

        //
        // Activar timer de resposta.
        //
        Connection.getInstance().startResponseTimer(Connection.getInstance().getScanningTime());

    }

    //*******************************************************************
    //
    // Processar Packet que chega do estado.
    // Só se espera CONNECT_RESPONSE.
    // Si dá sucesso pasa a ConnectionStateState.
    //
    //*******************************************************************
    @Override
    public void stateProcessPacket(String packet) {

        //
        // Header
        //
        Logger.getInstance().logToFile(TAG, "stateProcessPacket") ;
        // Packets are handled as hex text, so the first eight characters are the service type. A
        // string shorter than eight characters throws StringIndexOutOfBoundsException here.
        String serviceType = packet.substring(0, 8);

        if( KnxUtils.getInstance().isConnectResponsePacket(serviceType) ) {

            //-------------------------------------------------------------------------------------
            // ConnectionResponse
            //-------------------------------------------------------------------------------------
            Logger.getInstance().logToFile(TAG, "stateProcessPacket","CONNECT_RESPONSE arrived") ;
            // The channel in a connect response is the two hex characters at positions 12 to 14,
            // which is the seventh byte of the frame.
            String currentChannel = packet.substring(12, 14);
            // Para timer de resposta.
            Connection.getInstance().destroyResponseTimer() ;
            // Canal "00": sem canais disponiveis.
            if ( currentChannel.equals(KnxValues.NO_CHANNELS)  ) {
                Logger.getInstance().logToFile(TAG, "stateProcessPacket","No channels available","\u26D4\uFE0F") ;
                // The state is not changed on this branch; what happens next is left to the
                // no-channels timer kept by Connection.
                Connection.getInstance().startNoChannelsTimer() ;
            } else {
                // The channel is stored as two hex characters. Later states compare incoming
                // channel strings against this exact text.
                Connection.getInstance().setChannel( currentChannel );
                Logger.getInstance().logToFile(TAG, "stateProcessPacket","Connection opened on the channel:",Connection.getInstance().getChannel(),"\u2705") ;
                //
                // Guardar data último tempo connectado e passar ao estado seguinte.
                //
                Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
                // Repeats and the date are set before the state swap, and stateStartTask is called
                // on Connection so the new ConnectionStateState starts its own task with the fresh
                // repeat count.
                Connection.getInstance().setDateLastConnection() ;
                Connection.getInstance().setCurrentState(new ConnectionStateState() );
                Connection.getInstance().stateStartTask();
            }

        }
        //
        // Outro pacote não esperado.
        //
        else {
            // Any other service type is only logged. The response timer is left running, so a
            // later timeout can still resend the connect request.
            Logger.getInstance().errorPrint(TAG, "stateProcessPacket","Another package arrived") ;
        }

    }

    //*******************************************************************
    //
    // Neste estado não se enviam dados.
    //
    //*******************************************************************
    @Override
    public void stateSendData(KnxData data, boolean isStatus) {
        // Data passed in while connecting is logged and dropped, not queued.
        Logger.getInstance().logToFile(TAG, "stateSendData") ;
    }

    //*******************************************************************
    //
    //*******************************************************************
    @Override
    public void stateConnect() {
        // A connect is already under way, so a further request only logs.
        Logger.getInstance().logToFile(TAG, "stateConnect") ;
    }

    //*******************************************************************
    //
    // Pedimos para desconectar.
    // Sem canal vai direto a DisconnectedState, senão a DisconnectState.
    //
    //*******************************************************************
    @Override
    public void stateDisconnect() {

        Logger.getInstance().logToFile(TAG, "stateDisconnect") ;
        // The response timer is destroyed before switching, so the wait for a connect response
        // ends together with this state.
        Connection.getInstance().destroyResponseTimer() ;
        // An empty channel means no connect response has been accepted yet, so there is no tunnel
        // to close. The connection drops straight to DisconnectedState instead of running a
        // disconnect handshake.
        if ( Connection.getInstance().getChannel().isEmpty()) {
            Connection.getInstance().setCurrentState(new DisconnectedState() );
            Connection.getInstance().stateConnect();
        }
        else {
            Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
            Connection.getInstance().setCurrentState(new DisconnectState() );
            Connection.getInstance().stateStartTask();
        }

    }

    //*******************************************************************
    //
    // TimeOut sem CONNECT_RESPONSE.
    //
    //*******************************************************************
    @Override
    public void stateTimeOutResponseTimer() {
        //
        // Contar uma tentativa menos e repetir enquanto restarem.
        //
        Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer \u23F0") ;
        // Decrement first, then test with > 0. If the counter starts at 3, the first two timeouts
        // leave 2 and 1 and resend; the third leaves 0 and gives up. The request therefore goes
        // out three times in all.
        Connection.getInstance().decrementRepeats() ;
        if (Connection.getInstance().getRepeats() > 0) {
            // Reusing stateStartTask means each retry also re-announces the state and re-arms the
            // response timer with the scanning time.
            stateStartTask();
        }
        else {
            Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer","Repeats expired") ;
            // The same channel test as stateDisconnect decides between DisconnectedState and a
            // full DisconnectState handshake.
            if ( Connection.getInstance().getChannel().isEmpty()) {
                Connection.getInstance().setCurrentState(new DisconnectedState() );
                Connection.getInstance().stateConnect();
            }
            else {
                Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
                Connection.getInstance().setCurrentState(new DisconnectState() );
                Connection.getInstance().stateStartTask();
            }
        }
    }

    //*******************************************************************
    //
    // Neste estado só se regista no log.
    //
    //*******************************************************************
    @Override
    public void stateTimeOutAliveTimer() {
        // The alive timer plays no part while connecting, so its expiry is only logged.
        Logger.getInstance().logToFile(TAG, "stateTimeOutAliveTimer") ;
    }

    //*******************************************************************
    // Símbolo impreção nos logs.
    //*******************************************************************
    @Override
    public String logSymbol() {
        // A fixed marker that sets this state's entries apart in the logs.
        return "\uD83D\uDFE1";
    }
}
