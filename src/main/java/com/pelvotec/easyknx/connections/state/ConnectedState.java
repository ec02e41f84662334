/*
 * Runs the open tunnel: it exchanges tunnelling requests and acknowledgements with the KNX side
 * and passes received group values on to Connection. A send goes out only when the response timer
 * has finished. The built packet is kept in lastDataToSend, so a timeout can resend it before the
 * state gives up into DisconnectState. Incoming packets are sorted by their eight-character
 * service type, filtered by channel, acknowledged and decoded by data width. A .con confirmation
 * triggers sendStatusRequest, and expiry of the alive timer hands over to ConnectionStateState to
 * check the link. Channel, sequence, repeats and timers all live in the Connection singleton.
 */
package com.pelvotec.easyknx.connections.state;

import com.pelvotec.easyknx.connections.config.Constants;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.KNXControl;

//*******************************************************************
// Estado conectado: envio e receção de dados KNX.
//*******************************************************************
public class ConnectedState implements ConnectionState {

    //*******************************************************************
    //
    // Ultimo pacote enviado, para repetir em caso de timeout.
    //
    //*******************************************************************
    private String lastDataToSend = "" ;

    //*******************************************************************
    //
    // Para os logs.
    //
    //*******************************************************************
    private static final String TAG = "ConnectedState" ;

    //*******************************************************************
    //
    // Nome do estado.
    //
    //*******************************************************************
    @Override
    public String stateCurrentName() {
        // Also passed to notifyStateChange when the state starts, so the debug name matches the
        // announced state.
        return KnxValues.CONNECTED_STATE;
    }

    //*******************************************************************
    //
    //*******************************************************************
    @Override
    public void stateStartTask() {

        //
        // Estou connectado.
        //
        Logger.getInstance().logToFile(TAG, "stateStartTask") ;

        //
        // Permitir nova solicitação de status.
        //
        Connection.getInstance().resetRequestControlStatus() ;

        //
        // Aviso de estado
        //
        Connection.getInstance().notifyStateChange(KnxValues.CONNECTED_STATE);

        // Entering this state destroys the error-message timer before the alive timer is started.
        // Once the alive timer expires, stateTimeOutAliveTimer is called.
        Connection.getInstance().destroyShowErrorMessageTimer() ;

        //
        // Timer de vida.
        //
        Connection.getInstance().startAliveTimer() ;

    }

    //*******************************************************************
    //
    // Processar Packet que chega do estado.
    // 1- TunnellingRequest (.ind, .con ou .req);
    // 2- ACK;
    // 3- DisconnectRequest, responde-se com DisconnectResponse;
    // 4- Outro.
    //
    //*******************************************************************
    @Override
    public void stateProcessPacket(String data) {

        //
        // Extrair ServiceType
        //
        Logger.getInstance().logToFile(TAG, "stateProcessPacket") ;
        // The first eight hex characters hold the service type. A shorter string throws
        // StringIndexOutOfBoundsException before any dispatch.
        String serviceType = data.substring(0, 8);

        if(KnxUtils.getInstance().isTunnellingPacket(serviceType)) {
            // A tunnelling packet is decoded and acknowledged only when handleTunnellingPacket
            // finds our channel. Packets for other channels get no ACK.
            if(handleTunnellingPacket(data))
                processKNXData(data);
        }

        //
        // ACK.
        //
        else if(KnxUtils.getInstance().isACKResponsePacket(serviceType)  ) {

            // Only an ACK on our channel stops the response timer and advances the sequence.
            handleACKResponsePacket(data);

        }

        //
        // Disconnect Request packet.
        //
        else if (KnxUtils.getInstance().isDisconnectRequestPacket(serviceType) ) {

            // Handled only when the request names our channel; otherwise it is logged and the
            // state stays connected.
            handleDisconnectRequestPacket(data);

        }
        //
        // Outro pacote não esperado.
        //
        else {
            // Unknown service types are logged and change neither timers nor state.
            Logger.getInstance().errorPrint(TAG, "stateProcessPacket","Another package arrived") ;
        }

    }

    //*******************************************************************
    //
    // Intento de enviar dados.
    //
    //*******************************************************************
    @Override
    public void stateSendData(KnxData data, boolean isStatus) {
        //
        // msg
        //
        Logger.getInstance().logToFile(TAG, "stateSendData");
        //
        // Enquanto se espera uma resposta não se envia nada.
        //
        if(Connection.getInstance().isResponseTimerFinished()){
            //
            // Bit Level.
            //
            KNXControl.KNXType knxType = KNXControl.KNXType.values()[  data.getKnxItem().getType()  ];
            // The item's int type is used as an index into KNXType.values(), so it must follow the
            // enum's declaration order. A number outside that range throws
            // ArrayIndexOutOfBoundsException before this switch runs.
            switch (knxType) {
                case OneBit :
                    lastDataToSend = sendOneBitData(data, isStatus);
                    break ;
                case FourBits :
                    lastDataToSend = sendFourBitsData(data);
                    break ;
                case EightBits :
                    lastDataToSend = sendEightBitsData(data);
                    break ;
                case SixTeenBits :
                    lastDataToSend= sendSixteenBitsData(data);
                    break ;
                case TwentyFourBits :
                    lastDataToSend = sendTwentyFourBitsData(data);
                    break ;
                case ThirtyTwoBits :
                    lastDataToSend = sendThirtyTwoBitsData(data);
                    break ;
                case OneHundredTwelveBits :
                    lastDataToSend = sendOneHundredTwelveBitsData(data);
                    break ;
                default :
                    // A type with no builder returns at once: repeats are not set, nothing is
                    // sent, and lastDataToSend keeps its earlier packet.
                    return ;
            }
            //
            // Uma repetição em caso de timeout.
            //
            Connection.getInstance().setRepeats(Constants.ONE_REPEAT);
            // Repeats are set just before the first send, so the timeout handler counts retries
            // for this packet only. Calls made while the response timer is running are dropped
            // without queuing.
            sendTunnellingRequest(lastDataToSend) ;

        }

    }

    //*******************************************************************
    //
    //*******************************************************************
    @Override
    public void stateConnect() {
        // Already connected, so a connect request only logs.
        Logger.getInstance().logToFile(TAG, "stateConnect");
    }

    //*******************************************************************
    //
    // Vamos desconectar. Mudar a DisconnectState.
    //
    //*******************************************************************
    @Override
    public void stateDisconnect() {

        //
        // fechamos connecção.
        //
        Logger.getInstance().logToFile(TAG, "stateDisconnect") ;
        // Both timers are destroyed before the switch, so neither is left running for
        // DisconnectState. The disconnect handshake is then given THREE_REPEATS.
        Connection.getInstance().destroyAliveTimer() ;
        Connection.getInstance().destroyResponseTimer() ;
        Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
        Connection.getInstance().setCurrentState(new DisconnectState());
        Connection.getInstance().stateStartTask();

    }

    //*******************************************************************
    //
    // N conseguimos enviar.
    //
    //*******************************************************************
    @Override
    public void stateTimeOutResponseTimer() {

        //
        // Contar uma tentativa menos e reenviar o mesmo dado.
        //
        Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer \u23F0") ;
        Connection.getInstance().decrementRepeats() ;
        // The test here is >= 0, unlike the > 0 in ConnectState. If ONE_REPEAT is 1, the first
        // timeout leaves 0 and resends; the second leaves -1 and disconnects. The packet is
        // therefore sent twice in all.
        if (Connection.getInstance().getRepeats() >= 0) {
            //
            // Voltar a provar ao enviar.
            //
            sendTunnellingRequest(lastDataToSend) ;
        } else {

            Logger.getInstance().logToFile(TAG, "stateTimeOutResponseTimer","Repeats expired") ;
            // Only the alive timer is destroyed on this path before handing over to
            // DisconnectState with fresh repeats.
            Connection.getInstance().destroyAliveTimer() ;
            //
            // Desconectar com 3 repetições.
            //
            Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
            Connection.getInstance().setCurrentState(new DisconnectState());
            Connection.getInstance().stateStartTask();

        }

    }

    //*******************************************************************
    //
    // O timer de vida expirou.
    // Passar a ConnectionStateState para verificar a conexão.
    //
    //*******************************************************************
    @Override
    public void stateTimeOutAliveTimer() {

        // The response timer is stopped and repeats are reset before ConnectionStateState starts
        // its check. A pending lastDataToSend is not resent after this switch.
        Logger.getInstance().logToFile(TAG, "stateTimeOutAliveTimer \u2764\uFE0F");
        Connection.getInstance().destroyResponseTimer();
        Connection.getInstance().setRepeats(Constants.THREE_REPEATS);
        Connection.getInstance().setCurrentState(new ConnectionStateState());
        Connection.getInstance().stateStartTask();
    }

    //*******************************************************************
    //*******************************************************************
    //
    // Local methods.
    //
    //*******************************************************************
    //*******************************************************************
    //*******************************************************************
    //
    // Pedir um status Request do item KNX pendente.
    //
    //*******************************************************************
    public void sendStatusRequest() {

        // Public and also reached from processKNXData when a .con arrives. It returns silently
        // when no control is pending or the response timer is still running, and the request is
        // not kept for later.
        Logger.getInstance().logToFile(TAG, "sendStatusRequest") ;
        KNXControl knxItem = Connection.getInstance().getRequestControlStatus();
        if (knxItem != null) {
            //
            // Só se não se espera outra resposta.
            //
            if( Connection.getInstance().isResponseTimerFinished() ){
                //
                // Sequence
                //
                String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence());
                // The status request is built with the current sequence and stored in
                // lastDataToSend, so a timeout resends this request rather than the last data
                // packet.
                lastDataToSend = KnxUtils.getInstance().getStatusRequest(knxItem, Connection.getInstance().getChannel(),sequence);
                Connection.getInstance().setRepeats(Constants.ONE_REPEAT);
                sendTunnellingRequest(lastDataToSend) ;

            }

        }

    }

    //*******************************************************************
    //
    // Verificar que o pacote tunnelling é do nosso canal.
    //
    //*******************************************************************
    private Boolean handleTunnellingPacket(String packet) {

        // Starts false, so a packet becomes valid only when its channel equals the stored one.
        Boolean isValid = false ;
        Logger.getInstance().logToFile(TAG, "handleTunnellingPacket") ;
        // The channel id is at hex characters 14 to 16 for tunnelling and ACK packets,
        // not 12 to 14 as in CONNECT_RESPONSE and DISCONNECT_REQUEST.
        String currentChannel = packet.substring(14, 16);
        //
        // Não eh meu pacote.
        //
        if ( !currentChannel.equals(Connection.getInstance().getChannel()) ){

            // A packet for another channel is only logged. The caller then neither acknowledges
            // nor decodes it, because processKNXData runs only on true.
            Logger.getInstance().errorPrint(TAG, "handleTunnellingPacket","Another TUNNELLING_RESPONSE arrived. Channel:", currentChannel) ;

        }
        //
        // Pacote meu.
        //
        else {

            isValid = true ;

        }

        return isValid ;

    }

    //*******************************************************************
    //
    // Pacotes ACK: verificar o canal.
    //
    //*******************************************************************
    private void handleACKResponsePacket(String packet) {

        Logger.getInstance().logToFile(TAG, "handleACKResponsePacket") ;
        String currentChannel = packet.substring(14, 16);
        // An ACK on another channel leaves the response timer running. If no matching ACK follows,
        // the pending packet is resent on timeout.
        if ( currentChannel.equals(Connection.getInstance().getChannel()) ){

            Logger.getInstance().logToFile(TAG, "handleACKResponsePacket","ACK_RESPONSE arrived \uD83D\uDD38") ;
            //
            // Parar temporificador de respotas.
            //
            Connection.getInstance().destroyResponseTimer() ;
            //
            // Avançar sequência de envio.
            //
            Connection.getInstance().addSequence() ;

        }
        //
        // Outro canal.
        //
        else {

            Logger.getInstance().errorPrint(TAG, "handleACKResponsePacket","Another ACK arrived. Channel:", currentChannel) ;

        }

    }

    //*******************************************************************
    //
    // Pacotes DISCONNECT_REQUEST: verificar o canal e responder.
    //
    //*******************************************************************
    private void handleDisconnectRequestPacket(String packet) {

        Logger.getInstance().logToFile(TAG, "handleDisconnectRequestPacket") ;
        String currentChannel = packet.substring(12, 14);
        // In a disconnect request the channel sits at characters 12 to 14, so the comparison uses
        // that slice.
        if ( currentChannel.equals(Connection.getInstance().getChannel()) ){

            Logger.getInstance().logToFile(TAG, "handleDisconnectRequestPacket","DISCONNECT_REQUEST arrived \uD83D\uDD38") ;
            //
            // Parar temporificadores.
            //
            Connection.getInstance().destroyResponseTimer() ;
            // Both timers are stopped before replying, so neither expires after the state changes.
            Connection.getInstance().destroyAliveTimer();
            //
            // DISCONNECT_RESPONSE
            //
            Logger.getInstance().logToFile(TAG, "handleDisconnectRequestPacket","DISCONNECT_RESPONSE send \uD83D\uDD39") ;
            // The response is built and sent with the current channel before the switch to
            // DisconnectedState. stateConnect is then called on the new state.
            String response = KnxUtils.getInstance().getDisconnectResponsePacket(Connection.getInstance().getChannel()) ;
            Connection.getInstance().sendData(response,false);
            Connection.getInstance().setCurrentState(new DisconnectedState() );
            Connection.getInstance().stateConnect();

        }
        //
        // Outro canal.
        //
        else {

            // A disconnect request for another channel is logged and otherwise ignored.
            Logger.getInstance().errorPrint(TAG, "handleDisconnectRequestPacket","Another DISCONNECT_REQUEST arrived. Channel:", currentChannel) ;

        }

    }

    //*******************************************************************
    //
    // Processar pacotes TunnellingRequest (.ind, .con, .req).
    // Todos são confirmados com ACK.
    //
    //*******************************************************************
    private void processKNXData(String packet) {

        Logger.getInstance().logToFile(TAG, "processKNXData") ;

        // There are three branches: .ind, .con, and anything else on our channel. Each one sends
        // an ACK.
        if (KnxUtils.getInstance().isTunnellingRequest_ind(packet)) {

            Logger.getInstance().logToFile(TAG, "processKNXData","TUNNELLING_REQUEST.ind arrived \uD83D\uDD38") ;

            // The peer's sequence, at hex characters 16 to 18 (the ninth byte), is echoed in the
            // ACK; our own send sequence is not used.
            String sequence = packet.substring(16, 18);
            sendACK(sequence);

            //
            // Write ou Response: actualizar os items ligados ao endereço de grupo.
            //
            if (KnxUtils.getInstance().isWriteOrResponseIndication(packet)) {

                // Checks run in order and the first width that matches wins. A write or response
                // that matches none of them is acknowledged but updates nothing.
                if (KnxUtils.getInstance().isOneBitDataPacket(packet)) {

                    //
                    // OnBit.
                    //
                    long valueOneBit = KnxUtils.getInstance().longOneBitFromData(packet);
                    int destinationAddress = KnxUtils.getInstance().intDestinationGroupAddressFromData(packet);
                    // Numeric widths pass the value as a long with an empty string. The text
                    // branch below passes 0L with the hex string, so only one of the two value
                    // arguments carries data.
                    Connection.getInstance().updateAllKNXItemsLinkedToReceivedGroupAddress(KNXControl.KNXType.OneBit.getType(), valueOneBit, "", destinationAddress);

                }
                else if (KnxUtils.getInstance().isEightBitsDataPacket(packet)) {

                    //
                    // EightBit.
                    //
                    long valueEightBit = KnxUtils.getInstance().longEightBitsFromData(packet);
                    int destinationAddress = KnxUtils.getInstance().intDestinationGroupAddressFromData(packet);
                    Connection.getInstance().updateAllKNXItemsLinkedToReceivedGroupAddress(KNXControl.KNXType.EightBits.getType(), valueEightBit, "", destinationAddress);

                }
                else if (KnxUtils.getInstance().isSixTeenBitsDataPacket(packet)) {

                    //
                    // TwoBytes.
                    //
                    long valueSixTeenBits = KnxUtils.getInstance().longSixTeenBitsFromData(packet);
                    int destinationAddress = KnxUtils.getInstance().intDestinationGroupAddressFromData(packet);
                    Connection.getInstance().updateAllKNXItemsLinkedToReceivedGroupAddress(KNXControl.KNXType.SixTeenBits.getType(), valueSixTeenBits, "", destinationAddress);

                }
                else if (KnxUtils.getInstance().isTwentyFourBitsDataPacket(packet)) {

                    //
                    // ThreeBytes.
                    //
                    long valueTwentyFourBits = KnxUtils.getInstance().longTwentyFourBitsFromData(packet);
                    int destinationAddress = KnxUtils.getInstance().intDestinationGroupAddressFromData(packet);
                    Connection.getInstance().updateAllKNXItemsLinkedToReceivedGroupAddress(KNXControl.KNXType.TwentyFourBits.getType(), valueTwentyFourBits, "", destinationAddress);

                }
                else if (KnxUtils.getInstance().isThirtyTwoBitsDataPacket(packet)) {

                    //
                    // FourBytes.
                    //
                    long valueThirtyTwoBits = KnxUtils.getInstance().longThirtyTwoBitsFromData(packet);
                    int destinationAddress = KnxUtils.getInstance().intDestinationGroupAddressFromData(packet);
                    Connection.getInstance().updateAllKNXItemsLinkedToReceivedGroupAddress(KNXControl.KNXType.ThirtyTwoBits.getType(), valueThirtyTwoBits, "", destinationAddress);

                }
                else if (KnxUtils.getInstance().isOneHundredTwelveBitsDataPacket(packet)) {

                    //
                    // Texto em hex.
                    //
                    String valueOneHundredTwelveBits = KnxUtils.getInstance().hexStringOneHundredTwelveBitsFromData(packet);
                    int destinationAddress = KnxUtils.getInstance().intDestinationGroupAddressFromData(packet);
                    // The 112-bit payload stays a hex string and is not turned into a number.
                    Connection.getInstance().updateAllKNXItemsLinkedToReceivedGroupAddress(KNXControl.KNXType.OneHundredTwelveBits.getType(), 0L, valueOneHundredTwelveBits, destinationAddress);

                }

            }

        }
        //
        // Confirmação de envio: pedir status.
        //
        else if (KnxUtils.getInstance().isTunnellingRequest_con(packet)) {

            Logger.getInstance().logToFile(TAG, "processKNXData","TUNNELLING_REQUEST.con arrived \uD83D\uDD38") ;

            String sequence = packet.substring(16, 18);
            // The ACK is sent before sendStatusRequest, which then sends only if a control is
            // pending and the response timer has finished.
            sendACK(sequence);

            sendStatusRequest() ;

        } else {

            // Any tunnelling packet on our channel that is neither .ind nor .con lands here and is
            // only acknowledged.
            Logger.getInstance().logToFile(TAG, "processKNXData","TUNNELLING_REQUEST.req arrived \uD83D\uDD38") ;

            String sequence = packet.substring(16, 18);
            sendACK(sequence);
        }

    }

    //*******************************************************************
    //
    // TUNNELLING ACK.
    // Enviar paquete ACK.
    //
    //*******************************************************************
    private void sendACK(String sequence) {

        Logger.getInstance().logToFile(TAG, "sendACK","ACK send \uD83D\uDD39") ;

        // The ACK combines our channel with the sequence received from the peer. It does not start
        // the response timer or change repeats.
        String response = KnxUtils.getInstance().getACKPacket(Connection.getInstance().getChannel(),sequence) ;
        Connection.getInstance().sendData(response,false);

    }

    //*******************************************************************
    //
    // TUNNELAR ENVIO.
    // Envia o pacote e arranca o timer de resposta.
    //
    //*******************************************************************
    private void sendTunnellingRequest(String packetSended) {

        Logger.getInstance().logToFile(TAG, "sendTunnellingRequest", "TUNNELLING_REQUEST.req send \uD83D\uDD39") ;

        Connection.getInstance().sendData(packetSended,false);
        // Every send, whether first or retry, arms a ONE_SECOND response timer whatever the data
        // width. ConnectState waits with the scanning time instead.
        Connection.getInstance().startResponseTimer(Constants.ONE_SECOND);

    }

    //*******************************************************************
    //
    // Conjunto de paquetes de data.
    //
    //***************************************************************
    private String sendOneBitData(KnxData data, boolean isStatus) {
        //
        // 1 bit.
        //
        Logger.getInstance().logToFile(TAG, "sendOneBitData") ;
        // Each builder reads the current sequence without advancing it; only
        // handleACKResponsePacket moves it on.
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        return KnxUtils.getInstance().getOneBitDataPacket(data, Connection.getInstance().getChannel(), sequence, isStatus) ;
    }

    /**
     * Only the one-bit builder takes isStatus, so the status flag affects no other width.
     */
    private String sendFourBitsData(KnxData data) {
        //
        // 1 nibble.
        //
        Logger.getInstance().logToFile(TAG, "sendFourBitsData") ;
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        return KnxUtils.getInstance().getFourBitsDataPacket(data, Connection.getInstance().getChannel(),sequence) ;
    }

    private String sendEightBitsData(KnxData data) {
        //
        // 1 byte.
        //
        Logger.getInstance().logToFile(TAG, "sendEightBitsData") ;
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        return KnxUtils.getInstance().getEightBitsDataPacket(data, Connection.getInstance().getChannel(), sequence) ;
    }

    private String sendSixteenBitsData(KnxData data) {
        //
        // 2 bytes.
        //
        Logger.getInstance().logToFile(TAG, "sendSixteenBitsData") ;
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        return KnxUtils.getInstance().getSixTeenBitsDataPacket(data,Connection.getInstance().getChannel(),sequence) ;
    }

    private String sendTwentyFourBitsData(KnxData data) {
        //
        // 3 bytes.
        //
        Logger.getInstance().logToFile(TAG, "sendTwentyFourBitsData") ;
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        return KnxUtils.getInstance().getTwentyFourBitsDataPacket(data, Connection.getInstance().getChannel(), sequence) ;
    }

    private String sendThirtyTwoBitsData(KnxData data) {
        //
        // 4 bytes.
        //
        Logger.getInstance().logToFile(TAG, "sendThirtyTwoBitsData") ;
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        return KnxUtils.getInstance().getThirtyTwoBitsDataPacket(data,Connection.getInstance().getChannel(), sequence) ;
    }

    private String sendOneHundredTwelveBitsData(KnxData data) {
        //
        // Texto.
        //
        Logger.getInstance().logToFile(TAG, "sendOneHundredTwelveBitsData") ;
        String sequence = KnxUtils.getInstance().sequenceInString(Connection.getInstance().getSequence()) ;
        // The text builder gets the KnxData as a whole, like the numeric widths, and receives no
        // separate length.
        return KnxUtils.getInstance().getOneHundredTwelveBitsDataPacket(data, Connection.getInstance().getChannel(), sequence);
    }

    //*******************************************************************
    // Símbolo impreção nos logs.
    //*******************************************************************
    @Override
    public String logSymbol() {
        // A fixed marker that sets this state's entries apart in the logs.
        return "\uD83D\uDFE2";
    }

}
