package com.pelvotec.easyknx.connections.interfaces;

/*
* Implementar pra chamar metodos dentro da class Connection.
*/
public interface ConnectionListener {

    /*
    * Notification que uma connecção falhou.
    * */
    void notificationsConnectionErrorOccurred();

    /*
    * Estado da conexção mudou.
    * */
    void notificationsStatusChanged();

    /*
    *
    * Visual de refresco de todos os ITEMS KNX.
    * */
    void visualRefreshKNXItemsCurrentTableView();

}
