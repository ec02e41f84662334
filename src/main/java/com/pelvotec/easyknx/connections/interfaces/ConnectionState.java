package com.pelvotec.easyknx.connections.interfaces;

import com.pelvotec.easyknx.connections.model.KnxData;

/*
* Todos  os Estados implementam este protocolo.
* */
public interface ConnectionState {

    /*
    * Nome del' State para debug.
    * */
    String stateCurrentName();

    /*
    * Tarefa inicial do estado.
    * */
    void stateStartTask();

    /*
    * Estado recebe um pacote.
    * */
    void stateProcessPacket(String data);

    /*
    * Conector ask to this state for send data.
    * */
    void stateSendData(KnxData knxData, boolean isStatus);

    /*
    * Conector ask to this state to connect.
    * */
    void stateConnect();

    /*
    *
    * Connector ask to this state to disconnect.
    * */
    void stateDisconnect();

    /*
    * Que aconteceu quando acaba o timer de espera ao enviar pacote.
    * */
    void stateTimeOutResponseTimer();

    /*
    * Que aconteceu quando acaba o timer de vida.
    * */
    void stateTimeOutAliveTimer();

    /*
    * Símbolo para impreção nos logs.
    * */
    String logSymbol();


}
