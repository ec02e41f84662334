/*
 * Pairs one KNXControl with the string value to send for it. ConnectedState reads the item's type
 * to choose a packet builder, then hands the whole object to KnxUtils to build the frame.
 */
package com.pelvotec.easyknx.connections.model;

import com.pelvotec.easyknx.models.KNXControl;

//*******************************************************************
// Classe que contem um Knx item a seguir os seus dados a enviar por Knx.
//*******************************************************************
public class KnxData {

    //***************************************************************
    // KnxItem vinculado.
    //***************************************************************
    private KNXControl knxItem;
    //***************************************************************
    // Valor de dados a enviar:
    //***************************************************************
    private String value;

    //***************************************************************
    // Construtor:
    //***************************************************************
    public KnxData(KNXControl knxItem, String value) {
        // The linked item has no setter, so only the value can change after construction.
        this.knxItem = knxItem;
        this.value = value;
    }

    //***************************************************************
    // Getters:
    //***************************************************************
    public KNXControl getKnxItem() {
        return knxItem;
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the value while the linked item stays the same, so one object can carry a new value
     * for the same control.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
