/*
 * Enumerates three styles for laying out a KNX group address. Each constant passes its own name as
 * visualType, so getVisualType returns the same text as name(): THREE_LEVELS yields
 * "THREE_LEVELS".
 */
package com.pelvotec.easyknx.connections.model;

//*******************************************************************
// Estilo para traçado de endereço knx.
//*******************************************************************
public enum GroupAddressStyle {
    FREE("FREE"),
    TWO_LEVELS("TWO_LEVELS"),
    THREE_LEVELS("THREE_LEVELS");

    //***************************************************************
    // Tipo de estilo.
    //***************************************************************
    private String visualType;

    //***************************************************************
    // Construtor:
    //***************************************************************
    private GroupAddressStyle(String visualType) {
        // Set once here and never changed afterwards, so each constant keeps one fixed visual
        // type.
        this.visualType = visualType;
    }
    //***************************************************************
    // Getters:
    //***************************************************************
    public String getVisualType() {
        return visualType;
    }
}
